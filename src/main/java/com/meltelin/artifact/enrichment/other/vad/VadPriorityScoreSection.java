/*
 * Builds the "Vulnerability Prioritization" paragraph for one vulnerability's sheet.
 * createParagraphPriority computes a single PriorityScoreResult under the dashboard's security
 * policy and hands it to one helper per score contributor. Each helper turns that contributor's
 * calculator inputs into an HTML explanation, or a plain text fallback when its input is absent.
 * The explanations are laid out as table rows, one per contributor, followed by a total row
 * coloured by severity range. The total score and severity name are also recorded as navigation
 * entries on the sheet.
 */
package com.meltelin.artifact.enrichment.other.vad;

import com.meltelin.artifact.analysis.dashboard.Sheet;
import com.meltelin.artifact.analysis.dashboard.SheetParagraph;
import com.meltelin.artifact.analysis.dashboard.SvgIcon;
import com.meltelin.artifact.analysis.utils.StringUtils;
import com.meltelin.artifact.analysis.utils.TimeUtils;
import com.meltelin.artifact.analysis.vulnerability.enrichment.keywords.KeywordSet;
import com.meltelin.artifact.analysis.vulnerability.enrichment.score.VulnerabilityPriorityCalculator.PriorityScoreResult;
import com.meltelin.mirror.contents.eol.EolCycle;
import com.meltelin.mirror.contents.eol.export.CycleStateExtendedSupportInformationNotPresent;
import com.meltelin.mirror.contents.eol.export.CycleStateExtendedSupportInformationPresent;
import com.meltelin.mirror.contents.eol.export.CycleStateScenario;
import com.meltelin.mirror.contents.eol.export.ExportedCycleState;
import com.meltelin.mirror.contents.kev.KevData;
import com.meltelin.mirror.contents.vulnerability.Vulnerability;

import j2html.TagCreator;
import j2html.tags.DomContent;
import j2html.tags.specialized.DivTag;
import j2html.tags.specialized.TableTag;

import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.tuple.Triple;
import org.meltelin.core.security.cvss.CvssSeverityRanges;
import org.meltelin.core.util.ColorScheme;

/**
 * Holds no fields, and every helper reads only from the PriorityScoreResult it is given, so one
 * instance can serve any number of vulnerabilities.
 */
@Slf4j
public class VadPriorityScoreSection {

    /**
     * Only the two navigation entries are written to vulnerabilitySheet here; the returned
     * paragraph itself is not attached to the sheet by this method.
     */
    public SheetParagraph createParagraphPriority(VulnerabilityAssessmentDashboard dashboard, Vulnerability vulnerability, Sheet vulnerabilitySheet) {

        // Computed once so that every reasoning block, every contributor row and the final total
        // describe the same calculation under the same policy.
        final PriorityScoreResult priorityScoreResult = vulnerability.calculatePriorityScore(dashboard.getSecurityPolicyConfiguration());

        SheetParagraph priorityParagraph = new SheetParagraph();
        priorityParagraph.setTitle("Vulnerability Prioritization");
        // Title and identifier deliberately share one string.
        priorityParagraph.setIdentifier("Vulnerability Prioritization");

        // All reasoning blocks are built before the table; their position in the list below, not
        // this call order, decides row order.
        DomContent cvssReasoning = getCvssReasoning(priorityScoreResult);
        DomContent keywordReasoning = getKeywordReasoning(dashboard, priorityScoreResult);
        DomContent epssReasoning = getEpssReasoning(dashboard, priorityScoreResult);
        DomContent kevReasoning = getKevReasoning(dashboard, priorityScoreResult);
        DomContent eolReasoning = getEolReasoning(dashboard, priorityScoreResult);
        DomContent vulnerabilityStatusReasoning = getVulnerabilityStatusReasoning(dashboard, priorityScoreResult);

        // Each triple holds the row title (left), its explanation (middle) and its
        // ScoreContributor (right). The "CVSS Overall" title is also matched literally in the
        // loop, so renaming it here silently drops the CVSS-specific styling.
        final List<Triple<String, DomContent, PriorityScoreResult.ScoreContributor>> scoresAndReasoning = Arrays.asList(
                Triple.of("CVSS Overall", cvssReasoning, priorityScoreResult.getCvssScore()),
                Triple.of("Keywords", keywordReasoning, priorityScoreResult.getKeywordScore()),
                Triple.of("EPSS (Exploit Probability Scoring System)", epssReasoning, priorityScoreResult.getEpssScore()),
                Triple.of("KEV (Known Exploited Vulnerabilities)", kevReasoning, priorityScoreResult.getKevScore()),
                Triple.of("EOL (End of Life)", eolReasoning, priorityScoreResult.getEolScore()),
                Triple.of("Vulnerability Assessment", vulnerabilityStatusReasoning, priorityScoreResult.getVulnerabilityStatusScore())
        );

        // The table is attached to the paragraph before it has rows; j2html's with() adds children
        // to the same tag object, so rows added afterwards still appear in the paragraph.
        final TableTag table = TagCreator.table().withClass("basic-table");
        priorityParagraph.with(table);
        table.with(TagCreator.tr().with(
                TagCreator.th("Score"),
                TagCreator.th("Criteria")
        ));

        for (final Triple<String, DomContent, PriorityScoreResult.ScoreContributor> scoreAndReasoning : scoresAndReasoning) {
            final String title = scoreAndReasoning.getLeft();
            final DomContent reasoning = scoreAndReasoning.getMiddle();
            final PriorityScoreResult.ScoreContributor score = scoreAndReasoning.getRight();

            // The CVSS row is recognised only by its title string, not by which contributor it
            // carries.
            final boolean isCvssSection = "CVSS Overall".equals(title);

            // Highlighting rules: an effective contributor gets an orange score cell, and its
            // title gets a warning icon and orange text unless it is the CVSS row. The CVSS title
            // is yellow whether or not it has an effect. Example: an effective CVSS row shows an
            // orange score and a yellow title with no icon, while an effective KEV row shows an
            // orange score plus icon and orange title.
            final boolean shouldBeGenerallyHighlighted = score.hasEffect();
            final boolean titleShouldBeHighlighted = shouldBeGenerallyHighlighted && !isCvssSection;

            // The score cell text comes from String.valueOf(score), so it is whatever
            // ScoreContributor.toString produces.
            table.with(TagCreator.tr().with(

                    TagCreator.td(String.valueOf(score))
                            .withCondStyle(
                                    shouldBeGenerallyHighlighted,
                                    "color:var(--" + ColorScheme.STRONG_LIGHT_ORANGE.getCssRootName() + ");")
                    ,
                    TagCreator.td(
                            TagCreator.h3(
                                            titleShouldBeHighlighted ?
                                                    TagCreator.span(SvgIcon.EXCLAMATION_TRIANGLE_FILL.getTag(13))
                                                            .withStyle("color:var(--" + ColorScheme.STRONG_YELLOW.getCssRootName() + ");")
                                                    : TagCreator.text("")
                                            ,
                                            TagCreator.span(" " + title)
                                                    .withCondStyle(titleShouldBeHighlighted,
                                                            "color:var(--" + ColorScheme.STRONG_LIGHT_ORANGE.getCssRootName() + ");")
                                                    .withCondStyle(isCvssSection
                                                            , "color:var(--" + ColorScheme.STRONG_YELLOW.getCssRootName() + ");")
                                    )
                                    .withStyle("margin-top:.7rem;margin-bottom:.5rem;")
                            ,
                            reasoning
                    ).withStyle("padding-bottom:.5rem;padding-left:.7rem;")

            ));
        }

        // The severity range is derived by the result from its resulting score; its colour styles
        // the whole total row, both cells.
        final CvssSeverityRanges.SeverityRange priorityScoreSeverityRange = priorityScoreResult.getResultingSeverityRange();
        // An empty row is added first as a spacer between the contributor rows and the bold total.
        table.with(
                TagCreator.tr().with(TagCreator.td(), TagCreator.td()),
                TagCreator.tr().with(
                        TagCreator.td(TagCreator.b(String.valueOf(priorityScoreResult.getResultingScore()))),
                        TagCreator.td(TagCreator.text("Priority: "), TagCreator.b(priorityScoreSeverityRange.getName())
                        )

                )
                        .withStyle("color:var(--" + priorityScoreSeverityRange.getColor().getCssRootName() + ");")
        );

        // This overload passes the numeric score plus a null third argument, while the label entry
        // below uses the two-argument form.
        vulnerabilitySheet.addNavigationEntry(
                VulnerabilityAssessmentDashboard.NavigationHeaders.NAVIGATION_PRIORITY_SCORE.getTitle(),
                priorityScoreResult.getResultingScore(),
                null
        );

        // Records the severity range name, the same text shown after "Priority: " in the total
        // row.
        vulnerabilitySheet.addNavigationEntry(
                VulnerabilityAssessmentDashboard.NavigationHeaders.NAVIGATION_PRIORITY_SCORE_LABEL.getTitle(),
                priorityScoreSeverityRange.getName()
        );

        return priorityParagraph;
    }

    /**
     * Without a base CVSS vector only a sentence is returned. Otherwise the vector's combined
     * source is shown in bold, followed by the vector string as a link to its web editor URL,
     * opened in the CVSS details target.
     */
    private static DomContent getCvssReasoning(PriorityScoreResult priorityScoreResult) {
        if (priorityScoreResult.getCalculator().getBaseCvssVector() == null) {
            return TagCreator.text("There is no CVSS vector available to serve as base priority score.");
        } else {
            return TagCreator.join(
                    TagCreator.b(priorityScoreResult.getCalculator().getBaseCvssVector().getCombinedCvssSource(true)),
                    TagCreator.text("provides the vector:"),
                    TagCreator.br(),
                    TagCreator.a(priorityScoreResult.getCalculator().getBaseCvssVector().toString())
                            .withHref(priorityScoreResult.getCalculator().getBaseCvssVector()
                                    .getAeUniversalWebEditorLink().generateOptimizedLink())
                            .withTarget(VulnerabilityAssessmentDashboard.HrefTargets.TARGET_CVSS_DETAILS.getTarget())

            );
        }
    }

    /**
     * Falls back to a sentence when the calculator has no keywords or no keyword sets. Otherwise
     * each set becomes one span with optional category and score badges, a bold name, and its
     * notes after a colon and line break. Because Java evaluates arguments before iff runs,
     * dashboard.makeBadge is called even when category or score is null; iff only decides whether
     * the badge is included.
     */
    private static DomContent getKeywordReasoning(final VulnerabilityAssessmentDashboard dashboard, final PriorityScoreResult priorityScoreResult) {
        if (priorityScoreResult.getCalculator().getKeywords() == null
                || priorityScoreResult.getCalculator().getKeywords().getKeywordSets().isEmpty()
        ) return TagCreator.text("No keyword sets were matched.");

        final List<KeywordSet> matchedKeywords = priorityScoreResult.getCalculator().getKeywords().getKeywordSets();
        final DivTag keywordListTag = TagCreator.div();
        // A br follows every entry except the last. Example: with three sets, indexOf yields 0 and
        // 1 for the first two, which are below size - 1 = 2, so they get a break, and the third
        // does not.
        for (final KeywordSet keywordEntry : matchedKeywords) {
            keywordListTag.with(
                    TagCreator.span().with(
                            TagCreator.iff(
                                    keywordEntry.getCategory() != null,
                                    dashboard.makeBadge(keywordEntry.getCategory(), "primary")
                            ),
                            TagCreator.iff(
                                    keywordEntry.getScore() != null,
                                    dashboard.makeBadge(String.valueOf(keywordEntry.getScore()), "primary")
                            ),
                            TagCreator.iff(
                                    keywordEntry.getName() != null,
                                    TagCreator.b(keywordEntry.getName())
                            ),
                            TagCreator.iff(
                                    keywordEntry.getNotes() != null && !keywordEntry.getNotes().isEmpty(),
                                    TagCreator.join(
                                            ":",
                                            TagCreator.br(),
                                            TagCreator.span(keywordEntry.getNotes())
                                                    .withStyle("padding-left:1rem;")
                                    )
                            )
                    ),
                    TagCreator.iff(
                            matchedKeywords.indexOf(keywordEntry) < matchedKeywords.size() - 1,
                            TagCreator.br()
                    )
            );
        }
        return keywordListTag;
    }

    /**
     * Falls back to a sentence when no EPSS data exists. The colour is chosen by the dashboard
     * from the raw score fraction, and the same style is applied to both the number and its
     * percent sign.
     */
    private static DomContent getEpssReasoning(VulnerabilityAssessmentDashboard dashboard, PriorityScoreResult priorityScoreResult) {
        if (priorityScoreResult.getCalculator().getEpssData() == null) {
            return TagCreator.text("No EPSS score is available.");
        }
        final String scoreColor = "color: var(--" + dashboard.getEpssScoreColor(priorityScoreResult.getCalculator().getEpssData().getEpssScore()) + ");";
        // The EPSS score is a fraction, so it is scaled to a percentage. Example: 0.04567 becomes
        // 4.567, which "%.2f" prints as 4.57. String.format uses the default locale, so the
        // decimal separator can differ between machines.
        final float scorePercent = priorityScoreResult.getCalculator().getEpssData().getEpssScore() * 100f;
        return TagCreator.span(
                TagCreator.text("This vulnerability has a "),
                TagCreator.b(
                        String.format("%.2f", scorePercent)
                ).withStyle(scoreColor),
                TagCreator.span("%")
                        .withStyle(scoreColor),
                TagCreator.text(" chance of being exploited in the next 30 days according to FIRST. "),
                TagCreator.text("It ranks in the top "),
                TagCreator.b(
                        // the top rank is derived as 100% - current percentile
                        String.format(
                                "%.3f%%",
                                100f - priorityScoreResult.getCalculator().getEpssData().getPercentile() * 100f
                        )
                ),
                TagCreator.text(" of all scored vulnerabilities."),
                TagCreator.br(),
                TagCreator.hr().withClass("half-br"),
                TagCreator.text("The EPSS (Exploit Probability Scoring System) is a probabilistic scoring model, created by "),
                dashboard.makeHTMLLink("FIRST", "https://www.first.org/epss", VulnerabilityAssessmentDashboard.HrefTargets.TARGET_REFERENCE.getTarget()),
                TagCreator.text(" (Forum of Incident Response and Security Teams), for estimating the likelihood that a software vulnerability will be exploited in the wild.")
        );
    }

    /**
     * Falls back to a sentence when there is no KEV entry. Otherwise the text states confirmed
     * exploitation, adds a red ransomware line only when the ransomware state is KNOWN, and then
     * lists summary, recommendation, notes and the three dates. Each optional part is passed as
     * null when its field is null.
     */
    private static DomContent getKevReasoning(VulnerabilityAssessmentDashboard dashboard, PriorityScoreResult priorityScoreResult) {
        if (priorityScoreResult.getCalculator().getKevData() == null) {
            return TagCreator.text("This vulnerability has not been confirmed to have been exploited in the wild.");
        }
        final KevData kevData = priorityScoreResult.getCalculator().getKevData();

        // Vendor and product are joined with ": ", and null parts are skipped. Example: vendor "A"
        // and product "B" give "A: B", only "B" gives "B", and if both are null the bold text is
        // empty.
        final StringJoiner vendorProductBuilder = new StringJoiner(": ");
        if (kevData.getVendor() != null) {
            vendorProductBuilder.add(kevData.getVendor());
        }
        if (kevData.getProduct() != null) {
            vendorProductBuilder.add(kevData.getProduct());
        }
        // Recommendation and notes go through generateATagsForHyperlinks with the KEV target,
        // while the summary is inserted as plain underlined text.
        return TagCreator.span(
                TagCreator.text("This vulnerability, affecting "),
                TagCreator.b(vendorProductBuilder.toString()),
                TagCreator.text(", has been "),
                TagCreator.b("confirmed to have been exploited in the wild")
                        .withStyle("color: var(--" + ColorScheme.STRONG_LIGHT_ORANGE.getCssRootName() + ");"),
                TagCreator.text("."),
                TagCreator.br(),
                kevData.getRansomwareState() == KevData.RansomwareState.KNOWN ? TagCreator.join(
                        TagCreator.text("Furthermore, it has been "),
                        TagCreator.b("identified in ransomware campaigns")
                                .withStyle("color: var(--" + ColorScheme.STRONG_RED.getCssRootName() + ");"),
                        TagCreator.text("."),
                        TagCreator.br()
                ) : null,
                TagCreator.hr().withClass("half-br"),
                TagCreator.div(
                        (kevData.getSummary() != null) ? TagCreator.span(
                                TagCreator.text(kevData.getSummary()),
                                TagCreator.br()
                        ).withStyle("text-decoration:underline;") : null,
                        (kevData.getRecommendation() != null) ? TagCreator.span(
                                dashboard.generateATagsForHyperlinks(kevData.getRecommendation(), VulnerabilityAssessmentDashboard.HrefTargets.TARGET_KEV.getTarget()),
                                TagCreator.br()
                        ) : null,
                        (kevData.getNotes() != null) ? TagCreator.span(
                                TagCreator.b("Notes: "),
                                dashboard.generateATagsForHyperlinks(kevData.getNotes(), VulnerabilityAssessmentDashboard.HrefTargets.TARGET_KEV.getTarget()),
                                TagCreator.br()
                        ) : null
                ).withStyle("padding-left:1rem"),
                TagCreator.hr().withClass("half-br"),
                (kevData.getDueDate() != null) ? TagCreator.span(TagCreator.b("Due Date: "), TagCreator.text(TimeUtils.formatNormalizedDate(kevData.getDueDate())), TagCreator.br()) : null,
                (kevData.getPublishDate() != null) ? TagCreator.span(TagCreator.b("Publish Date: "), TagCreator.text(TimeUtils.formatNormalizedDate(kevData.getPublishDate())), TagCreator.br()) : null,
                (kevData.getExploitDate() != null) ? TagCreator.span(TagCreator.b("Exploit Date: "), TagCreator.text(TimeUtils.formatNormalizedDate(kevData.getExploitDate())), TagCreator.br()) : null

        );
    }

    /**
     * Falls back to a sentence when the calculator has no EOL data, has an empty list, or the
     * result selected no cycle state. Otherwise it reports the selected cycle's product, version
     * and support status.
     */
    private static DomContent getEolReasoning(VulnerabilityAssessmentDashboard dashboard, PriorityScoreResult priorityScoreResult) {
        if (priorityScoreResult.getCalculator().getEolData() == null
                || priorityScoreResult.getCalculator().getEolData().isEmpty()
                || priorityScoreResult.getSelectedEolData() == null
        ) {
            return TagCreator.text("No EOL information is available.");
        }
        final ExportedCycleState cycleState = priorityScoreResult.getSelectedEolData();
        final String product = cycleState.getCycle().getProduct();

        final String version = cycleState.getCycle().getCycle();

        // Both end dates are formatted up front as relative time, even though the extended one is
        // displayed only in the extended-support scenario.
        final String regularSupportEndDate = EolCycle.formatTimeUntilOrAgo(cycleState.getSupportMillis());
        final String extendedSupportEndDate = EolCycle.formatTimeUntilOrAgo(cycleState.getExtendedSupportMillis());

        final String supportStatus;

        // The NOT_PRESENT scenario reads the NotPresent detail enum, and every other scenario
        // reads the Present detail enum. Whichever enum is read must be non-null, since switching
        // on a null enum throws a NullPointerException. Constants that are not listed fall through
        // to "unknown".
        if (cycleState.getCycleStateScenario() == CycleStateScenario.EXTENDED_SUPPORT_NOT_PRESENT) {
            final CycleStateExtendedSupportInformationNotPresent info = cycleState.getCycleStateExtendedSupportInformationNotPresent();
            switch (info) {
                case SUPPORT_VALID:
                    supportStatus = "is still supported by it's vendor";
                    break;
                case SUPPORT_ENDING_SOON:
                    supportStatus = "is still supported by it's vendor, but support will be ending soon";
                    break;
                case SUPPORT_EXPIRED:
                    supportStatus = "is no longer supported by it's vendor";
                    break;
                default:
                    supportStatus = "unknown";
            }
        } else {
            final CycleStateExtendedSupportInformationPresent info = cycleState.getCycleStateExtendedSupportInformationPresent();
            switch (info) {
                case SUPPORT_VALID:
                    supportStatus = "is still supported by it's vendor";
                    break;
                case SUPPORT_ENDING_SOON:
                    supportStatus = "is still supported by it's vendor, but regular support will be ending soon and extended support will be starting";
                    break;
                case EXTENDED_SUPPORT_VALID:
                    supportStatus = "is still supported by it's vendor with extended support";
                    break;
                case EXTENDED_SUPPORT_ENDING_SOON:
                    supportStatus = "is still supported by it's vendor with extended support, but extended support will be ending soon";
                    break;
                case EXTENDED_SUPPORT_EXPIRED:
                    // Expired extended support produces the same wording as expired regular
                    // support in the other scenario.
                    supportStatus = "is no longer supported by it's vendor";
                    break;
                default:
                    supportStatus = "unknown";
            }
        }

        // The product name is both the link text and the final path segment of the link, appended
        // without encoding. The status sentence is completed with a period here rather than inside
        // the switch strings.
        return TagCreator.div(
                TagCreator.b(
                        TagCreator.a(product).withHref("https://endoflife.date/" + product).withTarget(VulnerabilityAssessmentDashboard.HrefTargets.TARGET_EOL_DATE.getTarget()),
                        TagCreator.text(" (ver. " + version + ") ")
                ),
                TagCreator.text(supportStatus + "."),
                TagCreator.br(),
                TagCreator.text("Support End Date: " + regularSupportEndDate),
                TagCreator.br(),
                TagCreator.iffElse(
                        cycleState.getCycleStateScenario() == CycleStateScenario.EXTENDED_SUPPORT_INFORMATION_PRESENT,
                        TagCreator.text("Extended Support End Date: " + extendedSupportEndDate),
                        TagCreator.text("Vendor does not provide extended support for this product.")
                )
        );
    }

    /**
     * The only public static helper. Falls back to a sentence when there is no assessment or its
     * status is rejected by StringUtils.isEmpty; otherwise the status is shown verbatim in bold.
     */
    public static DomContent getVulnerabilityStatusReasoning(final VulnerabilityAssessmentDashboard dashboard, PriorityScoreResult priorityScoreResult) {
        if (priorityScoreResult.getCalculator().getAssessment() == null
                || StringUtils.isEmpty(priorityScoreResult.getCalculator().getAssessment().getStatus())) {
            return TagCreator.text("No status information is available.");
        }
        final String status = priorityScoreResult.getCalculator().getAssessment().getStatus();

        return TagCreator.span(
                TagCreator.text("This vulnerability is in status: "),
                TagCreator.b(status),
                TagCreator.text(".")
        );
    }
}
