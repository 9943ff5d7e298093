/*
 * Converts QTI 1.2 assessment content to QTI 2.1, from either a single zip archive or a directory
 * tree. For a tree, directories are walked until one holds qlo_xref.xml; its assessment folders
 * and index files are copied across, and each assessment XML is converted in place. Conversion
 * rewrites the HTML inside mattext elements, runs the classpath stylesheet qti12to21.xsl, and
 * splits the output into one file or zip entry per assessmentItem, named by its identifier. Caught
 * failures set the shared exitCode, which main passes to System.exit.
 */
package org.talsafen.qti;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.lang3.StringEscapeUtils;
import org.talsafen.io.StreamUtils;
import org.talsafen.swing.UIUtil;
import org.talsafen.xml.XMLUtil;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * 
 * Stand-alone program to convert a set of QTI 1.2 files into a set of QTI 2.1
 * files. Recreates a QTI 2.1 file system from the QTI 1.2 file system.
 * 
 * 
 */
public class QTI12To21Converter {

    /**
     * Set to 1 by any caught failure during the run; main returns it as the process exit status,
     * so a run that converted only part of the input still exits with 1.
     */
    private static int exitCode = 0;
	
	public static void main(String[] args) {

		// The first argument is the QTI 1.2 source and the second the QTI 2.1 target; fixed
		// fallback paths are used when either is missing.
		String arg1 = null;
		String arg2 = null;
		try {
			arg1 = (args.length >= 1) ? args[0]
					: "/home/user/Downloads/qti1";
			arg2 = (args.length >= 2) ? args[1]
					: "/home/user/Downloads/qti2";
			File dir12 = new File(arg1);
			File dir21 = new File(arg2);
			// A plain file is treated as a zip archive and converted into the target file;
			// anything else is walked as a directory tree whose output mirrors the input layout.
			if (dir12.isFile()) {
				convert(dir12, dir21);
			} else {
				dir21.mkdirs();
				convertFileHierarchy(dir12, dir21);
			}
		} catch (Exception e) {
			exitCode = 1;
			e.printStackTrace();
		}

        System.exit(exitCode);

	}

    /**
     * Recursion stops at a directory containing qlo_xref.xml, which is converted as a unit without
     * searching its subdirectories. In other directories, plain files are ignored and only
     * subdirectories are followed.
     */
    private static void convertFileHierarchy(File inDir, File outDir) throws IOException, ParserConfigurationException, SAXException, TransformerConfigurationException, TransformerException {
        File qtiFileTest = new File(inDir, "qlo_xref.xml");
        if (qtiFileTest.exists()) {
            convertQTIDirTo21(inDir, outDir);
        } else {
            for (File newInDir : inDir.listFiles()) {
                if (newInDir.isDirectory()) {
                    File newOutDir = new File(outDir, newInDir.getName());
                    newOutDir.mkdirs();
                    convertFileHierarchy(newInDir, newOutDir);
                }
            }
        }
    }

    /**
     * assessment-high is optional, but assessment-low, hierarchy.xml and qlo_xref.xml must exist
     * or the copy throws. Each 1.2 assessment file is first copied into the output folder and
     * converted there, and the copy is deleted once conversion returns, leaving the per-item 2.1
     * files beside the copied resources.
     */
    private static void convertQTIDirTo21(File inDir, File outDir) throws IOException, ParserConfigurationException, SAXException, TransformerConfigurationException, TransformerException {
        File outHighDir = new File(outDir, "assessment-high");
        File outLowDir = new File(outDir, "assessment-low");
        File outHighFile = new File(outHighDir, "assessment-high.xml");
        File outLowFile = new File(outLowDir, "assessment-low.xml");

        File assHigh = new File(inDir, "assessment-high");
        if (assHigh.exists()) {
            copyDir(assHigh, outHighDir);
        }
        copyDir(new File(inDir, "assessment-low"), outLowDir);
        
        StreamUtils.copyFile(new File(inDir, "hierarchy.xml"), new File(outDir, "hierarchy.xml"));
        StreamUtils.copyFile(new File(inDir, "qlo_xref.xml"), new File(outDir, "qlo_xref.xml"));

        if (assHigh.exists()) {
            convertQTI(outHighFile, outHighDir);
        }
        convertQTI(outLowFile, outLowDir);

        outHighFile.delete();
        outLowFile.delete();
    }

    private static void copyDir(File inDir, File outDir) throws IOException {
        // A directory named . or .. is skipped instead of being copied.
        if (inDir.getName().equals(".") || inDir.getName().equals("..")) {
            return;
        } else {
            outDir.mkdirs();
            for (File file : inDir.listFiles()) {
                File outFile = new File(outDir, file.getName());
                if (file.isDirectory()) {
                    copyDir(file, outFile);
                } else {
                    StreamUtils.copyFile(file, outFile);
                }
            }

        }
    }

    /**
     * Reads the file as UTF-8, cleans the mattext HTML, transforms it, and writes each
     * assessmentItem to its own identifier-named file in outDir. A SAXParseException from the
     * transform is logged together with the cleaned input and sets exitCode instead of stopping
     * the run, so no item files are written for that input.
     */
    private static void convertQTI(File inFile, File outDir) throws IOException, ParserConfigurationException,
            SAXException, TransformerConfigurationException, TransformerException {
        ByteArrayOutputStream xmlOut = new ByteArrayOutputStream();
        String xmlString = StreamUtils.getContentAsString(new FileInputStream(inFile), true);
        System.out.println("xmlString-unclean: " + xmlString);
        xmlString = cleanupHTML(xmlString);
        System.out.println("xmlString-clean: " + xmlString);
        System.out.flush();
        InputStream xmlIn = new ByteArrayInputStream(xmlString.getBytes("UTF-8"));
        try {
            XMLUtil.transform(ClassLoader.getSystemResourceAsStream("qti12to21.xsl"), 
                    xmlIn, xmlOut);
            String xml = new String(xmlOut.toByteArray(), "UTF-8");
            // Keeps only the text from the first assessmentItem start tag up to the closing
            // qtiCollection tag, which drops the wrapper around the items.
            xml = xml.substring(xml.indexOf("<assessmentItem "), 
                    xml.indexOf("</qtiCollection>")).trim();

            while (xml != null) {
                // Searching from position 1 skips the start tag at position 0, so index is where
                // the next item begins; with three items, two are split off this way and the third
                // is taken whole when no further tag is found.
                int index = xml.indexOf("<assessmentItem ", 1);
                String xmlItem = null;
                if (index >= 0) {
                    xmlItem = xml.substring(0, index).trim();
                    xml = xml.substring(index).trim();
                } else {
                    xmlItem = xml;
                    xml = null;
                }

                // Strips the placeholder prefix from references, so
                // $IMS-CC-FILEBASE$assessment-low/img.png becomes img.png, which is relative to
                // the item file written in that same folder.
                xmlItem = xmlItem.replaceAll("\\$IMS-CC-FILEBASE\\$assessment-(high|low)/", "");
                xmlItem = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xmlItem;
                // The reluctant leading .*? makes group 1 the value of the first identifier
                // attribute in the item text, and that value names the output file.
                Pattern idPattern = Pattern.compile("(?ms).*?identifier=\"(.*?)\".*");
                Matcher idMatcher = idPattern.matcher(xmlItem);
                if (!idMatcher.matches()) {
                    throw new IOException("Could not locate ID pattern.");
                }
                String id = idMatcher.group(1);
                // Throws if the identifier would place the file outside outDir or on outDir
                // itself, for example when it contains ../ segments.
                File outFile = resolveInside(outDir, id + ".xml");
                StreamUtils.copyStream(xmlItem, new FileOutputStream(outFile), true);

            }

        } catch (SAXParseException e) {
            exitCode = 1;
            Logger.getLogger(QTI12To21Converter.class.getName()).
            log(Level.SEVERE, "Bad XML in file ("+inFile.getAbsolutePath()+"): " + xmlString, e);
        }

    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved before the check,
     * while the returned File is the one built from baseDir. Path.startsWith compares whole name
     * elements, so a sibling such as out2 does not count as inside out.
     */
    private static File resolveInside(File baseDir, String name) throws IOException {
        File base = baseDir.getCanonicalFile();
        File file = new File(baseDir, name);
        File canonical = file.getCanonicalFile();
        if (canonical.equals(base) || !canonical.toPath().startsWith(base.toPath())) {
            throw new IOException("Item identifier resolves outside the output directory: " + name);
        }
        return file;
    }

    /**
     * Does the same cleaning, transform and item split as the file version, but writes each item
     * as the zip entry basePath + identifier + .xml in zout. in is read to its end and left open,
     * because it is the current entry of the caller's ZipInputStream.
     */
    private static void convertQTI(InputStream in, ZipOutputStream zout, String basePath)
            throws ParserConfigurationException, SAXException, IOException, TransformerConfigurationException,
            TransformerException {
        ByteArrayOutputStream xmlOut = new ByteArrayOutputStream();
        String xmlString = StreamUtils.getContentAsString(in, false);
        System.out.println("xmlString-unclean: " + xmlString);
        xmlString = cleanupHTML(xmlString);
        System.out.println("xmlString-clean: " + xmlString);
        InputStream xmlIn = new ByteArrayInputStream(xmlString.getBytes("UTF-8"));
        XMLUtil.transform(ClassLoader.getSystemResourceAsStream("qti12to21.xsl"), 
                xmlIn, xmlOut);
        String xml = new String(xmlOut.toByteArray(), "UTF-8");
        xml = xml.substring(xml.indexOf("<assessmentItem "), 
                xml.indexOf("</qtiCollection>")).trim();

        while (xml != null) {
            int index = xml.indexOf("<assessmentItem ", 1);
            String xmlItem = null;
            if (index >= 0) {
                xmlItem = xml.substring(0, index).trim();
                xml = xml.substring(index).trim();
            } else {
                xmlItem = xml;
                xml = null;
            }

            xmlItem = xmlItem.replaceAll("\\$IMS-CC-FILEBASE\\$assessment-(high|low)/", "");
            xmlItem = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xmlItem;
            Pattern idPattern = Pattern.compile("(?ms).*?identifier=\"(.*?)\".*");
            Matcher idMatcher = idPattern.matcher(xmlItem);
            if (!idMatcher.matches()) {
                throw new IOException("Could not locate ID pattern.");
            }
            String id = idMatcher.group(1);
            ZipEntry entry = new ZipEntry(basePath+id+".xml");
            zout.putNextEntry(entry);
            StreamUtils.copyStream(xmlItem, zout, false);
            zout.closeEntry();

        }

    }

    /**
     * Streams the archive entry by entry: matching assessment entries are replaced by per-item
     * entries in their folder, and every other entry is copied unchanged under its own name. A
     * failure in one assessment entry is printed and the loop moves on; any other failure ends the
     * loop, sets exitCode and notifies the user, and then both archives are closed.
     */
    private static void convert(File qti12File, File qti21File) throws FileNotFoundException, IOException {
        ZipInputStream in = new ZipInputStream(new FileInputStream(
                qti12File));
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(qti21File));

        ZipEntry inEntry = null, outEntry = null;
        try {
            while ((inEntry = in.getNextEntry()) != null) {
                String name = inEntry.getName();
                outEntry = new ZipEntry(name);
                // Matches assessment-high/assessment-high.xml and
                // assessment-low/assessment-low.xml, and also mixed forms such as
                // assessment-high/assessment-low.xml.
                if (name.matches("assessment-(high|low)/assessment-(high|low).xml")) {
                    System.out.println("Processing: " + name);
                    try {
                        // basePath is the folder prefix including its slash, e.g. assessment-low/
                        // for assessment-low/assessment-low.xml, so the items sit beside the
                        // original entry.
                        convertQTI(in, out, name.substring(0, name.lastIndexOf("/")+1));
                    } catch (Exception e) {
                        exitCode = 1;
                        System.out.println("Exception in file: "+name);
                        e.printStackTrace();
                    }
                } else {
                    System.out.println("Copying " + name);
                    out.putNextEntry(outEntry);
                    StreamUtils.copyStream(in, out, false);
                    out.closeEntry();
                }
                in.closeEntry();
            }
        } catch (Exception e) {
            exitCode = 1;
            e.printStackTrace();
            UIUtil.notifyUser(e.getClass().getSimpleName()+"\n"+"message: "+e.getMessage());
        }
        in.close();
        out.close();
    }

    /**
     * Rewrites every mattext element: the attributes on its opening tag are dropped and its body
     * goes through tidyHTML, while text between elements is kept as it is. Each pass matches the
     * remaining text again, splitting it into the text before the next mattext, that body, and
     * everything after it. Input with no mattext comes back unchanged.
     */
    private static String cleanupHTML(String xmlString) {
        Pattern mattextPattern = Pattern.compile("(?ms)(.*?)<mattext[^>]*?>(.*?)</mattext>(.*)");
        Matcher mattextMatcher = mattextPattern.matcher(xmlString);
        String result = "";
        String remainder = xmlString;
        while (mattextMatcher.matches()) {
            String prefix = mattextMatcher.group(1);
            String mattext = mattextMatcher.group(2);
            remainder = mattextMatcher.group(3);
            String newContent = prefix + "<mattext>" + tidyHTML(mattext) + "</mattext>";
            System.out.println(result.length() + ": " + newContent);
            result += newContent;
            mattextMatcher.reset(remainder);
        }
        int resultLength = result.length();
        result += remainder;
        System.out.println(resultLength + ": " + result);
        return result;
    }

    /**
     * Order matters: escaped markup is first turned back into real tags so that the image, meta
     * and break fixes can see them, and entities are resolved only after that.
     */
    private static String tidyHTML(String text) {
        text = unescapeXml(text);
        text = tidyImageTags(text);
        text = tidyHtmlEntities(text);
        text = tidyMetaTags(text);
        text = tidyBreakTags(text);
        text = text.replaceAll("(?ms)<a\\d+q\\d+:.*?</a\\d+q\\d+:>", "");  // Remove aNqN: prefixed elements
        text = text.replaceAll("mce:style", "mce_style");                        // Replace mce:style attributes with mce_style
        text = text.replaceAll(";=\"\"", "semicolon=\"\"");                     // Replace weird ";=\"\"" construction
        text = text.replaceAll("(?ms)<!--.*?-->", "");                                  // Remove comments
        return text;
    }

    /**
     * Rebuilds each img tag as a self-closed tag with only src, alt, width and height, and drops
     * any other attribute such as style. alt is XML-escaped and written again as title, so an
     * image with alt="a<b" gets alt="a&lt;b" title="a&lt;b".
     */
    private static String tidyImageTags(String text) {
        Pattern imagePattern = Pattern.compile("(?ms)(.*?)<img([^>]*)>(.*)");
        Matcher imageMatcher = imagePattern.matcher(text);
        String result = "";
        String remainder = text;
        while (imageMatcher.matches()) {
            result += imageMatcher.group(1);
            String attributeString = imageMatcher.group(2);
            Map<String, String> attributes = parseAttributes(attributeString);
            String alt = attributes.get("alt");
            String src = attributes.get("src");
            String width = attributes.get("width");
            String height = attributes.get("height");
            String imageString = "<img src=\"" + src + "\"";
            if (alt != null) {
                imageString += " alt=\"" + StringEscapeUtils.escapeXml(alt) + "\"";
                imageString += " title=\"" + StringEscapeUtils.escapeXml(alt) + "\"";
            }
            if (width != null) {
                imageString += " width=\"" + width + "\"";
            }
            if (height != null) {
                imageString += " height=\"" + height + "\"";
            }
            imageString += "/>";
            System.out.println("imageString: " + imageString);
            result += imageString;
            remainder = imageMatcher.group(3);
            imageMatcher.reset(remainder);
        }
        result += remainder;
        return result;
    }
    /**
     * Self-closes each meta tag by keeping its attribute text and appending />.
     */
    private static String tidyMetaTags(String text) {
        Pattern metaPattern = Pattern.compile("(?ms)(.*?)<meta (.*?)>(.*)");
        Matcher metaMatcher = metaPattern.matcher(text);
        String result = "";
        String remainder = text;
        while (metaMatcher.matches()) {
            result += metaMatcher.group(1);
            result += "<meta " + metaMatcher.group(2) + "/>";
            remainder = metaMatcher.group(3);
            metaMatcher.reset(remainder);
        }
        result += remainder;
        return result;
    }

    private static String tidyBreakTags(String text) {
        // <br.*?> consumes everything from <br up to the first >, so <br>, <br/> and <br
        // class="x"> all become <br/>.
        Pattern breakPattern = Pattern.compile("(?ms)(.*?)<br.*?>(.*)");
        Matcher breakMatcher = breakPattern.matcher(text);
        String result = "";
        String remainder = text;
        while (breakMatcher.matches()) {
            result += breakMatcher.group(1);
            result += "<br/>";
            remainder = breakMatcher.group(2);
            breakMatcher.reset(remainder);
        }
        result += remainder;
        return result;
    }
    
    /**
     * Scans the attribute text by hand. A name starts with a letter, continues over Java
     * identifier characters and is lowercased. A value is either double-quoted text or an unquoted
     * run of letters only, so width=200 gives an empty value. A name without = maps to null, a
     * later duplicate replaces an earlier one, and any other character skips ahead to the next
     * space.
     */
    private static Map<String, String> parseAttributes(String tag) {
        Map<String, String> map = new HashMap<String, String>();
        String name = null;
        String value = null;
        int index = 0;
        while (index < tag.length()) {
            char c = tag.charAt(index);
            if (Character.isWhitespace(c)) {
                index += 1;
            } else if (Character.isLetter(c)) {
                int start = index;
                while (index < tag.length()
                        && Character.isJavaIdentifierPart(tag.charAt(index))) {
                    index += 1;
                }
                name = tag.substring(start, index).toLowerCase();
                value = null;
                if (index < tag.length() && tag.charAt(index) == '=') {
                    index += 1;
                    if (index < tag.length() && tag.charAt(index) == '\"') {
                        index += 1;
                        start = index;
                        while (index < tag.length() && tag.charAt(index) != '\"') {
                            index += 1;
                        }
                        value = tag.substring(start, index);
                        // Steps over the closing quote; if the quote is missing, index passes the
                        // end and the scan stops.
                        index += 1;
                    } else {
                        start = index;
                        while (index < tag.length()
                                && Character.isLetter(tag.charAt(index))) {
                            index += 1;
                        }
                        value = tag.substring(start, index);
                    }
                }
                map.put(name, value);
            } else {
                index = tag.indexOf(' ', index);
                if (index < 0) {
                    index = tag.length();
                }
            }
        }
        return map;
    }

    /**
     * Double-escapes &lt; and &gt; so that HTML4 unescaping leaves them as &lt; and &gt;, while
     * named entities such as &nbsp; become characters.
     */
    private static String tidyHtmlEntities(String text) {
        text = text.replaceAll("&lt;", "&amp;lt;");
        text = text.replaceAll("&gt;", "&amp;gt;");
        return StringEscapeUtils.unescapeHtml4(text);
    }

    /**
     * &amp; is replaced last so that &amp;lt; becomes &lt; rather than <, undoing exactly one
     * level of escaping.
     */
    private static String unescapeXml(String text) {
        String result = new String(text);  // clone the string
        result = result.replaceAll("&lt;", "<");
        result = result.replaceAll("&gt;", ">");
        result = result.replaceAll("&apos;", "'");
        result = result.replaceAll("&quot;", "\"");
        result = result.replaceAll("&amp;", "&");
        return result;
    }
}
