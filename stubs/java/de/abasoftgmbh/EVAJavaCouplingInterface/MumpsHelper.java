/*
 * Stand-in for the helper of the host's coupling library that builds M commands and converts
 * text between Java and the server. The stand-in server (EVAConnector) keeps Java strings, so
 * text passes unchanged.
 */
package de.abasoftgmbh.EVAJavaCouplingInterface;

public class MumpsHelper {

    /**
     * The command followed by its arguments in parentheses: numbers as they are, everything else
     * as an M string literal.
     */
    public static String buildMumpsCall(String command, Object[] args) {
        StringBuilder call = new StringBuilder(command).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0)
                call.append(',');
            if (args[i] instanceof Number)
                call.append(args[i]);
            else
                call.append('"').append(escapeQuotationMarks(String.valueOf(args[i]))).append('"');
        }
        return call.append(')').toString();
    }

    /** Doubles the quotes, as an M string literal needs. */
    public static String escapeQuotationMarks(String text) {
        return text.replace("\"", "\"\"");
    }

    public static String stringJava2EVA(String text) {
        return text;
    }

    public static String stringEVA2Java(String text) {
        return text;
    }
}
