/*
 * Sanitizes labels for CLI scripts. cleanUserLabel swaps every character in a fixed set of ASCII
 * code ranges for an underscore. cleanCLILine applies that to the text inside each double-quoted
 * span of a command line and rewrites only the spans that change.
 */
package engine;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Cleaner
{
//-------------------------------------------------------------------------------------------------
// Private Static Data
//-------------------------------------------------------------------------------------------------

    private static final String USER_LABEL_REGEX = "\"([^\"]+)\"";
    /**
     * Group 1 captures the non-empty text between a pair of double quotes, so an empty pair is not
     * matched.
     */
    private static final Pattern LABEL_PATTERN = Pattern.compile(USER_LABEL_REGEX);

    /**
     * Characters above 0x7F lie outside every range and are kept as they are.
     */
    private static final String INVALID_CHARACTER_REGEX = "[\\x00-\\x22\\x24-\\x2C\\x2E-\\x2F\\x3A-\\x40\\x5B-\\x5E\\x60\\x7B-\\x7F]";
    private static final Pattern INVALID_CHARACTER_PATTERN = Pattern.compile(INVALID_CHARACTER_REGEX);
    private static final String INVALID_CHARACTER_REPLACEMENT = "_";

//-------------------------------------------------------------------------------------------------
// Public Static Methods
//-------------------------------------------------------------------------------------------------

    public static String cleanCLILine(String line)
    {
        String cli = line;

        // Matching runs over the unmodified input while edits go to cli, so replacements never
        // disturb the scan. When a label is quoted twice, each match fixes one copy, and
        // replaceFirst hits the next copy that is still uncleaned.
        Matcher matcher = LABEL_PATTERN.matcher(line);
        while (matcher.find())
        {
            String label = matcher.group(1);
            String cleanedLabel = cleanUserLabel(label);

            if (!cleanedLabel.equals(label))
            {
                StringBuilder regex = new StringBuilder();
                // Pattern.quote makes the label match literally, even when it holds \E, and the
                // double quotes around it keep an unquoted copy earlier in the line unchanged.
                regex.append("\"").append(Pattern.quote(label)).append("\"");
                cli = cli.replaceFirst(regex.toString(), "\"" + cleanedLabel + "\"");
            }
        }

        return cli;
    }

    public static String cleanUserLabel(String label)
    {
        Matcher match = INVALID_CHARACTER_PATTERN.matcher(label);
        // Each matched character becomes exactly one underscore, so the label keeps its length.
        return match.replaceAll(INVALID_CHARACTER_REPLACEMENT);
    }
}
