<?xml version="1.0" encoding="UTF-8"?>
<!--
    Converts one QTI 1.2 file (root questestinterop, after cleanupHTML in
    QTI12To21Converter) into a qtiCollection of QTI 2.1 assessmentItems, one
    per QTI 1.2 item; the converter writes each assessmentItem to a file of its
    own. QTI 1.2 elements are matched by local name, so that both the
    ims_qtiasiv1p2 namespace and no namespace work. Feedback, hints and
    solutions are not converted.
-->
<xsl:stylesheet version="1.0"
        xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
        xmlns="http://www.imsglobal.org/xsd/imsqti_v2p1">

    <xsl:output method="xml" encoding="UTF-8" indent="no"/>

    <!-- Accepted answers: a varequal, not under a not, in a respcondition whose setvar gives a score above 0.
         One predicate only: the JDK's processor mismatches key patterns with two predicates in a row. -->
    <xsl:key name="answers"
             match="*[local-name()='varequal' and not(ancestor::*[local-name()='not'])
                      and ancestor::*[local-name()='respcondition'][1]/*[local-name()='setvar'] &gt; 0]"
             use="concat(generate-id(ancestor::*[local-name()='item'][1]), ' ', @respident)"/>

    <xsl:template match="/">
        <qtiCollection xmlns="">
            <xsl:apply-templates select="//*[local-name()='item']"/>
        </qtiCollection>
    </xsl:template>

    <xsl:template match="*[local-name()='item']">
        <xsl:variable name="responses" select=".//*[local-name()='response_lid' or local-name()='response_str' or local-name()='response_num']"/>
        <assessmentItem identifier="{@ident}" title="{@title}" adaptive="false" timeDependent="false"
                xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
                xsi:schemaLocation="http://www.imsglobal.org/xsd/imsqti_v2p1 http://www.imsglobal.org/xsd/qti/qtiv2p1/imsqti_v2p1.xsd">
            <xsl:apply-templates select="$responses" mode="declaration"/>
            <outcomeDeclaration identifier="SCORE" cardinality="single" baseType="float"/>
            <itemBody>
                <xsl:apply-templates select="*[local-name()='presentation']/*" mode="body"/>
            </itemBody>
            <xsl:variable name="keyed" select="$responses[key('answers', concat(generate-id(current()), ' ', @ident))]"/>
            <xsl:if test="$keyed">
                <responseProcessing>
                    <responseCondition>
                        <responseIf>
                            <and>
                                <xsl:apply-templates select="$keyed" mode="processing"/>
                            </and>
                            <setOutcomeValue identifier="SCORE">
                                <baseValue baseType="float">1</baseValue>
                            </setOutcomeValue>
                        </responseIf>
                    </responseCondition>
                </responseProcessing>
            </xsl:if>
        </assessmentItem>
    </xsl:template>

    <!-- responseDeclaration -->

    <xsl:template match="*" mode="declaration">
        <xsl:variable name="answers" select="key('answers', concat(generate-id(ancestor::*[local-name()='item'][1]), ' ', @ident))"/>
        <responseDeclaration identifier="{@ident}">
            <xsl:attribute name="cardinality">
                <xsl:choose>
                    <xsl:when test="@rcardinality = 'Multiple'">multiple</xsl:when>
                    <xsl:otherwise>single</xsl:otherwise>
                </xsl:choose>
            </xsl:attribute>
            <xsl:attribute name="baseType">
                <xsl:choose>
                    <xsl:when test="local-name() = 'response_lid'">identifier</xsl:when>
                    <xsl:when test="local-name() = 'response_str'">string</xsl:when>
                    <xsl:otherwise>float</xsl:otherwise>
                </xsl:choose>
            </xsl:attribute>
            <xsl:choose>
                <xsl:when test="not($answers)"/>
                <xsl:when test="local-name() = 'response_lid'">
                    <correctResponse>
                        <xsl:for-each select="$answers">
                            <value><xsl:value-of select="."/></value>
                        </xsl:for-each>
                    </correctResponse>
                </xsl:when>
                <xsl:otherwise>
                    <correctResponse>
                        <value><xsl:value-of select="$answers[1]"/></value>
                    </correctResponse>
                    <mapping defaultValue="0">
                        <xsl:for-each select="$answers">
                            <mapEntry mapKey="{.}" mappedValue="1" caseSensitive="{@case = 'Yes'}"/>
                        </xsl:for-each>
                    </mapping>
                </xsl:otherwise>
            </xsl:choose>
        </responseDeclaration>
    </xsl:template>

    <!-- itemBody: wrappers such as flow are passed through -->

    <xsl:template match="*" mode="body">
        <xsl:apply-templates select="*" mode="body"/>
    </xsl:template>

    <xsl:template match="*[local-name()='material']" mode="body">
        <div>
            <xsl:apply-templates select="*[local-name()='mattext']/node()" mode="html"/>
        </div>
    </xsl:template>

    <xsl:template match="*[local-name()='response_lid']" mode="body">
        <xsl:variable name="ident" select="@ident"/>
        <xsl:for-each select="*[local-name()='render_choice']">
            <choiceInteraction responseIdentifier="{$ident}" shuffle="{@shuffle = 'Yes'}"
                    maxChoices="{number(../@rcardinality != 'Multiple')}">
                <xsl:for-each select=".//*[local-name()='response_label']">
                    <simpleChoice identifier="{@ident}">
                        <xsl:apply-templates select=".//*[local-name()='mattext']/node()" mode="html"/>
                    </simpleChoice>
                </xsl:for-each>
            </choiceInteraction>
        </xsl:for-each>
    </xsl:template>

    <xsl:template match="*[local-name()='response_str' or local-name()='response_num']" mode="body">
        <xsl:choose>
            <xsl:when test="key('answers', concat(generate-id(ancestor::*[local-name()='item'][1]), ' ', @ident))">
                <p><textEntryInteraction responseIdentifier="{@ident}"/></p>
            </xsl:when>
            <xsl:otherwise>
                <extendedTextInteraction responseIdentifier="{@ident}"/>
            </xsl:otherwise>
        </xsl:choose>
    </xsl:template>

    <!-- The HTML of a mattext, recreated in the QTI 2.1 namespace -->

    <xsl:template match="*" mode="html">
        <xsl:element name="{local-name()}">
            <xsl:copy-of select="@*"/>
            <xsl:apply-templates select="node()" mode="html"/>
        </xsl:element>
    </xsl:template>

    <!-- responseProcessing: every keyed response must be right -->

    <xsl:template match="*[local-name()='response_lid']" mode="processing">
        <match>
            <variable identifier="{@ident}"/>
            <correct identifier="{@ident}"/>
        </match>
    </xsl:template>

    <xsl:template match="*" mode="processing">
        <gt>
            <mapResponse identifier="{@ident}"/>
            <baseValue baseType="float">0</baseValue>
        </gt>
    </xsl:template>

</xsl:stylesheet>
