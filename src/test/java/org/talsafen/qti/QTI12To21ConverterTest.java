/*
 * Tests the QTI converter end to end by starting its main class in a child JVM on packages built
 * in a JUnit temporary folder. Helpers write a package with low and high assessments, can zip it,
 * run the converter, and read the result back by listing folders, reading zip entries or
 * evaluating XPath on converted items. The tests cover folder and zip conversion, exit code 1 on
 * bad input, and item idents that try to leave the output folder.
 */
package org.talsafen.qti;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs main as a user does, in a child JVM, since it calls System.exit. */
public class QTI12To21ConverterTest {

    /**
     * Exit code and merged output of one child run; tests pass the output as the assertion message
     * so a failure shows what the converter printed.
     */
    record Run(int exitCode, String output) {}

    /**
     * Four items: a single choice with an HTML prompt, an image under the file-base token, a
     * non-ASCII character and a choice nested in flow_label; a multiple choice whose condition is
     * A and C but not B; a fill-in with one case-sensitive answer and one plain one; and an essay
     * with no scoring.
     */
    static final String LOW_ITEMS = """
            <item ident="single" title="Single"><presentation><flow>
              <material><mattext texttype="text/html">&lt;p&gt;Which café? &lt;img src="$IMS-CC-FILEBASE$assessment-low/pic.png" alt="Pic" ismap&gt;&lt;/p&gt;</mattext></material>
              <response_lid ident="r" rcardinality="Single"><render_choice shuffle="Yes">
                <response_label ident="A"><material><mattext>Alpha</mattext></material></response_label>
                <flow_label><response_label ident="B"><material><mattext>Beta</mattext></material></response_label></flow_label>
              </render_choice></response_lid></flow></presentation>
              <resprocessing>
                <respcondition><conditionvar><varequal respident="r">A</varequal></conditionvar><setvar>0</setvar></respcondition>
                <respcondition><conditionvar><varequal respident="r">B</varequal></conditionvar><setvar>100</setvar></respcondition>
              </resprocessing></item>
            <item ident="multiple" title="Multiple"><presentation>
              <response_lid ident="r" rcardinality="Multiple"><render_choice>
                <response_label ident="A"><material><mattext>a</mattext></material></response_label>
                <response_label ident="B"><material><mattext>b</mattext></material></response_label>
                <response_label ident="C"><material><mattext>c</mattext></material></response_label>
              </render_choice></response_lid></presentation>
              <resprocessing><respcondition><conditionvar><and><varequal respident="r">A</varequal>
                <not><varequal respident="r">B</varequal></not><varequal respident="r">C</varequal></and></conditionvar>
                <setvar action="Set">1</setvar></respcondition></resprocessing></item>
            <item ident="fill" title="Fill"><presentation><response_str ident="r"><render_fib/></response_str></presentation>
              <resprocessing><respcondition><conditionvar><or><varequal respident="r" case="Yes">Paris</varequal>
                <varequal respident="r">paris</varequal></or></conditionvar><setvar>1</setvar></respcondition></resprocessing></item>
            <item ident="essay" title="Essay"><presentation><response_str ident="r"><render_fib/></response_str></presentation></item>
            """;

    /**
     * JUnit gives each test a fresh folder here and deletes it afterwards.
     */
    @TempDir
    Path tmp;

    @Test
    public void convertsFolderTree() throws Exception {
        // The package sits two folders deep, so finding it at out/bank/pkg shows the relative
        // folder path is kept.
        Path pkg = writeFullPackage(tmp.resolve("in/bank/pkg"));
        Run run = runMain(tmp.resolve("in"), tmp.resolve("out"));
        assertEquals(0, run.exitCode(), run.output());

        Path out = tmp.resolve("out/bank/pkg");
        // Files.mismatch returns -1 only for equal contents, so these files must be copied byte
        // for byte.
        for (String copied : new String[] {"qlo_xref.xml", "hierarchy.xml", "assessment-low/pic.png"}) {
            assertEquals(-1, Files.mismatch(pkg.resolve(copied), out.resolve(copied)), copied);
        }
        // Each assessment file is replaced by one file per item, named after the item's ident, and
        // assessment-low.xml itself is gone.
        assertEquals("[essay.xml, fill.xml, multiple.xml, pic.png, single.xml]", list(out.resolve("assessment-low")));
        assertEquals("[high.xml]", list(out.resolve("assessment-high")));

        Path single = out.resolve("assessment-low/single.xml");
        assertTrue(Files.readString(single).contains("xmlns=\"http://www.imsglobal.org/xsd/imsqti_v2p1\""));
        // Expected: ident single, cardinality single, base type identifier, correct response B
        // (scored 100, while A scores 0), maxChoices 1 and shuffle true from shuffle="Yes".
        assertEquals("single single identifier B 1 true", xpath(single, "concat(/assessmentItem/@identifier, ' ',"
                + " //responseDeclaration/@cardinality, ' ', //responseDeclaration/@baseType, ' ', //correctResponse,"
                + " ' ', //choiceInteraction/@maxChoices, ' ', //choiceInteraction/@shuffle)"));
        // Order A then B shows the choice wrapped in flow_label keeps its place.
        assertEquals("AB", xpath(single, "concat(//simpleChoice[1]/@identifier, //simpleChoice[2]/@identifier)"));
        // The escaped HTML prompt becomes real elements in a div with café intact, and the
        // file-base token and the assessment-low/ prefix are stripped, leaving src pic.png.
        assertEquals("Which café? |pic.png", xpath(single, "concat(//itemBody/div/p, '|', //itemBody/div/p/img/@src)"));
        assertEquals("true", xpath(single, "boolean(//responseProcessing//match/correct[@identifier='r'])"));

        Path multiple = out.resolve("assessment-low/multiple.xml");
        // The and of A, not B and C gives the correct response AC; maxChoices is 0 and shuffle is
        // false because render_choice has no shuffle attribute.
        assertEquals("multiple AC 0 false", xpath(multiple, "concat(//responseDeclaration/@cardinality, ' ',"
                + " //correctResponse, ' ', //choiceInteraction/@maxChoices, ' ', //choiceInteraction/@shuffle)"));

        Path fill = out.resolve("assessment-low/fill.xml");
        // case="Yes" gives Paris caseSensitive true and the plain paris entry false; only Paris
        // becomes the correct response, and the text entry sits inside a p.
        assertEquals("string Paris Paris:true paris:false r", xpath(fill, "concat(//responseDeclaration/@baseType, ' ',"
                + " //correctResponse, ' ', //mapEntry[1]/@mapKey, ':', //mapEntry[1]/@caseSensitive, ' ',"
                + " //mapEntry[2]/@mapKey, ':', //mapEntry[2]/@caseSensitive, ' ', //p/textEntryInteraction/@responseIdentifier)"));
        assertEquals("true", xpath(fill, "boolean(//responseProcessing//gt/mapResponse[@identifier='r'])"));

        Path essay = out.resolve("assessment-low/essay.xml");
        // An essay gets no correct response and no response processing, only an extended text
        // interaction on r.
        assertEquals("0 r 0", xpath(essay, "concat(count(//correctResponse), ' ',"
                + " //extendedTextInteraction/@responseIdentifier, ' ', count(//responseProcessing))"));
        // The high assessment has no namespace and uses objectbank instead of assessment and
        // section, yet still gives one item file.
        assertEquals("High text", xpath(out.resolve("assessment-high/high.xml"), "string(//itemBody/div)"));
    }

    @Test
    public void convertsZip() throws Exception {
        // Zip entry names are relative to the package root, so the output entries carry the same
        // relative paths.
        Path pkg = writeFullPackage(tmp.resolve("pkg"));
        Run run = runMain(zip(pkg, tmp.resolve("qti12.zip")), tmp.resolve("qti21.zip"));
        assertEquals(0, run.exitCode(), run.output());

        // TreeMap sorts the entry names, so the key set compares as one fixed string.
        Map<String, String> entries = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(tmp.resolve("qti21.zip")))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                entries.put(entry.getName(), new String(in.readAllBytes(), "UTF-8"));
            }
        }
        assertEquals("[assessment-high/high.xml, assessment-low/essay.xml, assessment-low/fill.xml, assessment-low/multiple.xml,"
                + " assessment-low/pic.png, assessment-low/single.xml, hierarchy.xml, qlo_xref.xml]", entries.keySet().toString());
        assertEquals("not really a png", entries.get("assessment-low/pic.png"));
        // Reading the entry as UTF-8 and finding café shows the output is written as UTF-8, even
        // though the child runs with an ASCII default charset.
        assertTrue(entries.get("assessment-low/single.xml").contains("<p>Which café? <img"), entries.get("assessment-low/single.xml"));
        assertTrue(entries.get("assessment-high/high.xml").contains("<div>High text</div>"));
    }

    @Test
    public void failuresGiveExitCode1() throws Exception {
        // The p inside mattext is never closed, so the prompt cannot become well-formed XML and
        // conversion fails.
        Path pkg = writePackage(tmp.resolve("in"), "<item ident=\"bad\"><presentation><material>"
                + "<mattext>&lt;p&gt;unclosed</mattext></material></presentation></item>");
        Run run = runMain(tmp.resolve("in"), tmp.resolve("out"));
        assertEquals(1, run.exitCode(), run.output());
        assertTrue(run.output().contains("Bad XML in file"), run.output());
        // Zipped, the same package reports the failing entry's path instead.
        run = runMain(zip(pkg, tmp.resolve("bad.zip")), tmp.resolve("out.zip"));
        assertEquals(1, run.exitCode(), run.output());
        assertTrue(run.output().contains("Exception in file: assessment-low/assessment-low.xml"), run.output());
        // A missing input path also exits with 1.
        run = runMain(tmp.resolve("missing"), tmp.resolve("out"));
        assertEquals(1, run.exitCode(), run.output());
    }

    @Test
    public void itemIdentCannotLeaveOutputFolder() throws Exception {
        // Used as a file name, this ident would put outside.xml beside the output folder; the walk
        // covers the whole temp folder, so any such file is found, and the exit code is left
        // unchecked.
        writePackage(tmp.resolve("in"), "<item ident=\"../outside\"><presentation/></item>");
        runMain(tmp.resolve("in"), tmp.resolve("out"));
        try (Stream<Path> files = Files.walk(tmp)) {
            assertFalse(files.anyMatch(file -> file.endsWith("outside.xml")));
        }
    }

    /**
     * Writes two metadata files and assessment-low/assessment-low.xml, whose one section in the
     * QTI 1.2 namespace wraps the given items; it returns pkg so calls can be chained.
     */
    static Path writePackage(Path pkg, String lowItems) throws IOException {
        write(pkg.resolve("qlo_xref.xml"), "<qlo_xref/>");
        write(pkg.resolve("hierarchy.xml"), "<hierarchy/>");
        write(pkg.resolve("assessment-low/assessment-low.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<questestinterop xmlns=\"http://www.imsglobal.org/xsd/ims_qtiasiv1p2\">"
                + "<assessment ident=\"A\"><section ident=\"S\">" + lowItems + "</section></assessment></questestinterop>");
        return pkg;
    }

    /**
     * The image only has to be copied, so text bytes are enough for it.
     */
    static Path writeFullPackage(Path pkg) throws IOException {
        writePackage(pkg, LOW_ITEMS);
        write(pkg.resolve("assessment-low/pic.png"), "not really a png");
        write(pkg.resolve("assessment-high/assessment-high.xml"), "<questestinterop><objectbank><item ident=\"high\">"
                + "<presentation><material><mattext>High text</mattext></material></presentation></item></objectbank></questestinterop>");
        return pkg;
    }

    static Path zip(Path pkg, Path zip) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip)); Stream<Path> files = Files.walk(pkg)) {
            // Casting the method reference to Iterable lets the stream be used in a for-each loop,
            // so the IOException from putNextEntry and readAllBytes needs no wrapping in a lambda.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                out.putNextEntry(new ZipEntry(pkg.relativize(file).toString()));
                out.write(Files.readAllBytes(file));
            }
        }
        return zip;
    }

    static void write(Path file, String content) throws IOException {
        // Parent folders are created first so nested paths such as assessment-low/pic.png can be
        // written directly.
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
    }

    static String list(Path dir) throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            // Sorting the names makes the result independent of listing order, e.g. [high.xml].
            return files.map(file -> file.getFileName().toString()).sorted().toList().toString();
        }
    }

    /**
     * The parser is not namespace aware, so unprefixed paths like /assessmentItem match even
     * though items carry the QTI 2.1 default namespace.
     */
    static String xpath(Path file, String expression) throws Exception {
        return XPathFactory.newInstance().newXPath().evaluate(expression,
                DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file.toFile()));
    }

    /** Runs main with no locale set, so that Java 17's default charset is ASCII. */
    static Run runMain(Path in, Path out) throws Exception {
        // Uses the test JVM's own java binary and class path, with the input and output paths as
        // the two arguments.
        ProcessBuilder builder = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), QTI12To21Converter.class.getName(), in.toString(), out.toString());
        // Removing these variables leaves the child with no locale, as the method comment
        // describes.
        builder.environment().keySet().removeAll(java.util.List.of("LANG", "LC_ALL", "LC_CTYPE"));
        // Stderr is merged into stdout and read in full before waitFor, so the child cannot block
        // on a full pipe.
        Process process = builder.redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), "UTF-8");
        return new Run(process.waitFor(), output);
    }
}
