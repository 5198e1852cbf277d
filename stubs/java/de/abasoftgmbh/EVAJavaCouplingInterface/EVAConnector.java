/*
 * Stand-in for the host's server and the connector of its coupling library. It keeps M globals
 * per namespace (uci) in a plain text file, one node a line: namespace, reference and value,
 * separated by tabs (backslash, tab and line breaks in a value written as \\, \t, \n, \r).
 * Every change is written back to that file. executeCommand runs only the command shapes the
 * plug-in sends (W, S, D, N and F with $G, $C, string and number literals, globals and the
 * server routines below); any other command throws MumpsExecuteException.
 *
 * Layout of the routines' own data (the plug-in reads ^PRM itself):
 *   ^ARCHIV17("Formularstempel",<nr>,"Name"|"BSNR"|"LANR-Text")  one field of a form stamp
 *   ^ARCHIV17("Formularstempel",<nr>,"LANR"|"Text",<i>)          its LANRs and text lines
 *   ^ARCHIV17("Standardstempel")                                  number of the default stamp
 *   ^ARCHIV17("Textbausteinpasswort",<i>)                         text-module passwords
 *   ^ARCHIV17("Textbaustein",<name>,"Betreff"|"Anrede"|"Text")    text modules ({#n} line breaks)
 *   ^ARCHIV17("Auswahl",<call context>)                           module chosen for a call context
 *   ^ARCHIV17("Archiv",<id>,"Datum"|"Beschreibung")               archive information
 *   ^SD(<pnr>,"Name"|"Geschlecht"|"Geburtsdatum"|"PLZ")           patient master data
 *   ^SD(<pnr>,.342)                                               the patient's e-mail addresses
 *   ^SD(<pnr>,"E-Mail",<n>,<field>)                               mails recorded by RecordEmail
 *   ^PRM("EMAIL","account",<address>,<field>)                     mail accounts (getProfile)
 */
package de.abasoftgmbh.EVAJavaCouplingInterface;

import de.abasoftgmbh.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Collectors;

public class EVAConnector {

    private static final String CANONICAL_NUMBER = "-?(0|[1-9]\\d*|(?=\\.))(\\.\\d*[1-9])?";

    /** M collation: numbers first in numeric order, then strings. */
    private static final Comparator<String> SUBSCRIPT_ORDER = (a, b) -> {
        boolean aNumber = a.matches(CANONICAL_NUMBER), bNumber = b.matches(CANONICAL_NUMBER);
        if (aNumber && bNumber)
            return new BigDecimal(a).compareTo(new BigDecimal(b));
        if (aNumber != bNumber)
            return aNumber ? -1 : 1;
        return a.compareTo(b);
    };

    private static final Comparator<List<String>> REFERENCE_ORDER = (a, b) -> {
        for (int i = 0; i < Math.min(a.size(), b.size()); i++) {
            int order = SUBSCRIPT_ORDER.compare(a.get(i), b.get(i));
            if (order != 0)
                return order;
        }
        return Integer.compare(a.size(), b.size());
    };

    private final Path dataFile;
    private final Map<String, TreeMap<List<String>, String>> namespaces = new TreeMap<>();
    private boolean changed;

    /**
     * @param dataFile the data file that holds the globals and takes every change
     */
    public EVAConnector(Path dataFile) throws IOException {
        this.dataFile = dataFile;
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            if (line.isBlank())
                continue;
            String[] fields = line.split("\t", 3);
            try {
                globals(fields[0]).put(new Interpreter(fields[0], fields[1]).reference(), unescape(fields[2]));
            } catch (MumpsExecuteException | RuntimeException ex) {
                throw new IOException("Fehlerhafte Zeile in " + dataFile + ": " + line, ex);
            }
        }
    }

    /**
     * Runs one command line in a namespace.
     *
     * @return what the command writes
     */
    public synchronized String executeCommand(String uci, String command) throws MumpsExecuteException, RemoteException {
        try {
            return new Interpreter(uci, command).run();
        } finally {
            if (changed)
                save();
        }
    }

    /**
     * The node of a global with the tree below it, to the given depth.
     */
    public synchronized Global getGlobals(String uci, String global, int depth, String[] subscripts) throws MumpsExecuteException, RemoteException {
        List<String> prefix = new ArrayList<>();
        prefix.add(global);
        prefix.addAll(Arrays.asList(subscripts));
        GlobalMap top = new GlobalMap();
        for (Map.Entry<List<String>, String> entry : below(uci, prefix).entrySet()) {
            List<String> reference = entry.getKey();
            if (reference.size() == prefix.size() || reference.size() - prefix.size() > depth)
                continue;
            GlobalMap node = top;
            for (String subscript : reference.subList(prefix.size(), reference.size()))
                node = node.getGlobalMap().computeIfAbsent(subscript, s -> new GlobalMap());
            node.setValue(entry.getValue());
        }
        return new Global(globals(uci).get(prefix), top);
    }

    private TreeMap<List<String>, String> globals(String uci) {
        return namespaces.computeIfAbsent(uci, u -> new TreeMap<>(REFERENCE_ORDER));
    }

    /** The nodes at and below a reference. */
    private SortedMap<List<String>, String> below(String uci, List<String> prefix) {
        TreeMap<List<String>, String> globals = globals(uci);
        TreeMap<List<String>, String> nodes = new TreeMap<>(REFERENCE_ORDER);
        for (Map.Entry<List<String>, String> entry : globals.tailMap(prefix).entrySet()) {
            if (entry.getKey().size() < prefix.size() || !entry.getKey().subList(0, prefix.size()).equals(prefix))
                break;
            nodes.put(entry.getKey(), entry.getValue());
        }
        return nodes;
    }

    private void save() throws RemoteException {
        List<String> lines = new ArrayList<>();
        namespaces.forEach((uci, globals) -> globals.forEach((reference, value) ->
                lines.add(uci + "\t" + format(reference) + "\t" + escape(value))));
        try {
            Files.write(dataFile, lines, StandardCharsets.UTF_8);
            changed = false;
        } catch (IOException ex) {
            throw new RemoteException("Daten konnten nicht gespeichert werden: " + dataFile, ex);
        }
    }

    private static String format(List<String> reference) {
        String subscripts = reference.subList(1, reference.size()).stream()
                .map(s -> s.matches(CANONICAL_NUMBER) ? s : "\"" + MumpsHelper.escapeQuotationMarks(s) + "\"")
                .collect(Collectors.joining(","));
        return "^" + reference.get(0) + (subscripts.isEmpty() ? "" : "(" + subscripts + ")");
    }

    private static String canonical(String number) {
        String text = new BigDecimal(number).stripTrailingZeros().toPlainString();
        if (text.startsWith("0."))
            return text.substring(1);
        return text.startsWith("-0.") ? "-" + text.substring(2) : text;
    }

    private static String escape(String value) {
        return value.replace("\\", "\\\\").replace("\t", "\\t").replace("\n", "\\n").replace("\r", "\\r");
    }

    private static String unescape(String value) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                char next = value.charAt(++i);
                text.append(next == 't' ? '\t' : next == 'n' ? '\n' : next == 'r' ? '\r' : next);
            } else
                text.append(c);
        }
        return text.toString();
    }

    /**
     * Reads and runs one command line.
     */
    private class Interpreter {

        private final String uci;
        private final String text;
        private final Map<String, String> locals = new HashMap<>();
        private int pos;

        Interpreter(String uci, String text) {
            this.uci = uci;
            this.text = text;
        }

        String run() throws MumpsExecuteException {
            StringBuilder out = new StringBuilder();
            try {
                commands(out);
            } catch (RuntimeException ex) {
                throw new MumpsExecuteException("<SYNTAX> " + text);
            }
            return out.toString();
        }

        private void commands(StringBuilder out) throws MumpsExecuteException {
            while (pos < text.length()) {
                String command = name().toUpperCase();
                expect(' ');
                // Commands are matched only as these single letters; M also accepts the full names
                // WRITE, SET, DO, NEW and FOR, which throw <COMMAND> here.
                switch (command) {
                    case "W":
                        do out.append(expression()); while (accept(','));
                        break;
                    case "S":
                        do {
                            // Only globals can be set, because reference() demands a caret; M's
                            // SET also sets local variables, which this stub rejects with
                            // <SYNTAX>.
                            List<String> reference = reference();
                            expect('=');
                            globals(uci).put(reference, expression());
                            changed = true;
                        } while (accept(','));
                        break;
                    case "D":
                        do call(); while (accept(','));
                        break;
                    case "N":
                        // NEW only removes the local here; in M it saves the old value and
                        // restores it when the scope is quit.
                        do locals.remove(name()); while (accept(','));
                        break;
                    case "F":
                        String variable = name();
                        expect('=');
                        BigDecimal start = new BigDecimal(expression());
                        expect(':');
                        BigDecimal step = new BigDecimal(expression());
                        expect(':');
                        BigDecimal end = new BigDecimal(expression());
                        expect(' ');
                        int rest = pos;
                        // The loop runs while the counter is at most end, so with a negative step
                        // and start above end it makes no pass, whereas M counts down to end.
                        for (BigDecimal i = start; i.compareTo(end) <= 0; i = i.add(step)) {
                            locals.put(variable, canonical(i.toPlainString()));
                            pos = rest;
                            commands(out);
                        }
                        return;
                    default:
                        throw error("<COMMAND>");
                }
                if (pos < text.length())
                    expect(' ');
            }
        }

        /**
         * Expressions are single operands here: literals, $G, $C, $$ calls and variables. M also
         * evaluates operators such as _ and + from left to right, which this stub does not parse.
         */
        private String expression() throws MumpsExecuteException {
            char c = text.charAt(pos);
            if (c == '"') {
                StringBuilder literal = new StringBuilder();
                pos++;
                while (true) {
                    char next = text.charAt(pos++);
                    if (next == '"' && !accept('"'))
                        return literal.toString();
                    literal.append(next);
                }
            }
            if (c == '-' || c == '.' || Character.isDigit(c)) {
                int start = pos++;
                while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.'))
                    pos++;
                return canonical(text.substring(start, pos));
            }
            if (text.startsWith("$$", pos)) {
                pos += 2;
                return call();
            }
            if (c == '$') {
                pos++;
                String function = name().toUpperCase();
                expect('(');
                StringBuilder value = new StringBuilder();
                if (function.equals("G") || function.equals("GET")) {
                    String node = (text.charAt(pos) == '^' ? globals(uci).get(reference()) : locals.get(name()));
                    value.append(node != null ? node : "");
                } else if (function.equals("C") || function.equals("CHAR")) {
                    do value.append((char) Integer.parseInt(expression())); while (accept(','));
                } else
                    throw error("<FUNCTION>");
                expect(')');
                return value.toString();
            }
            String value = (c == '^' ? globals(uci).get(reference()) : locals.get(name()));
            if (value == null)
                throw error("<UNDEFINED>");
            return value;
        }

        List<String> reference() throws MumpsExecuteException {
            expect('^');
            List<String> reference = new ArrayList<>();
            reference.add(name());
            if (accept('(')) {
                do reference.add(expression()); while (accept(','));
                expect(')');
            }
            return reference;
        }

        private String call() throws MumpsExecuteException {
            String label = name();
            expect('^');
            String routine = label + "^" + name();
            List<String> args = new ArrayList<>();
            if (accept('(') && !accept(')')) {
                do args.add(expression()); while (accept(','));
                expect(')');
            }
            return routine(routine, args);
        }

        private String name() throws MumpsExecuteException {
            int start = pos;
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '%'))
                pos++;
            if (start == pos)
                throw error("<SYNTAX>");
            return text.substring(start, pos);
        }

        private boolean accept(char c) {
            if (pos < text.length() && text.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(char c) throws MumpsExecuteException {
            if (!accept(c))
                throw error("<SYNTAX>");
        }

        private MumpsExecuteException error(String code) {
            return new MumpsExecuteException(code + " an Position " + pos + ": " + text);
        }

        // ##################
        // Server routines
        // ##################

        private String routine(String routine, List<String> args) throws MumpsExecuteException {
            switch (routine) {
                case "GetFormStamps^ARCHIV17":
                    List<String> fields = new ArrayList<>();
                    for (String number : subscripts("ARCHIV17", "Formularstempel")) {
                        fields.add(number);
                        fields.add(value("ARCHIV17", "Formularstempel", number, "Name"));
                        fields.add(value("ARCHIV17", "Formularstempel", number, "BSNR"));
                        fields.add(value("ARCHIV17", "Formularstempel", number, "LANR-Text"));
                        fields.add(String.join("$%", values("ARCHIV17", "Formularstempel", number, "LANR")));
                        fields.add(String.join("$%", values("ARCHIV17", "Formularstempel", number, "Text")));
                    }
                    return String.join("$&", fields);
                case "GetDefaultFormStamp^ARCHIV17":
                    return value("ARCHIV17", "Standardstempel");
                case "GetTextModulePasswords^ARCHIV17":
                    return String.join("\u0017", values("ARCHIV17", "Textbausteinpasswort"));
                case "GetTextModules^ARCHIV17":
                    return String.join("$&", subscripts("ARCHIV17", "Textbaustein"));
                case "GetTextModule^ARCHIV17":
                    if (below(uci, List.of("ARCHIV17", "Textbaustein", args.get(0))).isEmpty())
                        return "";
                    return value("ARCHIV17", "Textbaustein", args.get(0), "Betreff") + "$&"
                            + value("ARCHIV17", "Textbaustein", args.get(0), "Anrede") + "$&"
                            + value("ARCHIV17", "Textbaustein", args.get(0), "Text");
                case "SetTextModule^ARCHIV17":
                    set(args.get(1), "ARCHIV17", "Textbaustein", args.get(0), "Betreff");
                    set(args.get(2), "ARCHIV17", "Textbaustein", args.get(0), "Anrede");
                    set(args.get(3), "ARCHIV17", "Textbaustein", args.get(0), "Text");
                    return "";
                case "DeleteTextModule^ARCHIV17":
                    globals(uci).keySet().removeAll(below(uci, List.of("ARCHIV17", "Textbaustein", args.get(0))).keySet());
                    changed = true;
                    return "";
                case "GetSelectedTextModule^ARCHIV17":
                    return value("ARCHIV17", "Auswahl", args.get(0));
                case "SetSelectedTextModule^ARCHIV17":
                    set(args.get(1), "ARCHIV17", "Auswahl", args.get(0));
                    return "";
                case "GetPatientInformation^ARCHIV17":
                    return String.join("\u0017", value("SD", args.get(0), "Name"), value("SD", args.get(0), "Geschlecht"),
                            value("SD", args.get(0), ".342"), "",
                            value("SD", args.get(0), "Geburtsdatum"), value("SD", args.get(0), "PLZ"));
                case "ESD^SD1SAVE2":
                    set(args.get(1), "SD", args.get(0), ".342");
                    return "";
                case "publishSDUpdate^SD1SAVE2":
                    return ""; // Der Stand-in hat keine weiteren Clients
                case "getProfile^EmailManagement":
                    return String.join("\u001f", value("PRM", "EMAIL", "account", args.get(0), "sender name"),
                            value("PRM", "EMAIL", "account", args.get(0), "user"),
                            value("PRM", "EMAIL", "account", args.get(0), "password"),
                            value("PRM", "EMAIL", "account", args.get(0), "SMTP host"),
                            value("PRM", "EMAIL", "account", args.get(0), "SMTP port"),
                            value("PRM", "EMAIL", "account", args.get(0), "reply-to"), "", "",
                            value("PRM", "EMAIL", "account", args.get(0), "protocol"));
                case "GetArchiveInformation^ARCHIV17":
                    return value("ARCHIV17", "Archiv", args.get(0), "Datum") + ";" + value("ARCHIV17", "Archiv", args.get(0), "Beschreibung");
                case "RecordEmail^ARCHIV17":
                    if (globals(uci).get(List.of("SD", args.get(0), "Name")) == null)
                        return "0";
                    String number = Integer.toString(subscripts("SD", args.get(0), "E-Mail").size() + 1);
                    String[] names = {"An", "Betreff", "Text", "Anhang", "ZIP-Passwort", "Dokumentationskürzel", "Absender"};
                    for (int i = 0; i < names.length; i++)
                        set(args.get(i + 1), "SD", args.get(0), "E-Mail", number, names[i]);
                    return "1";
                default:
                    throw error("<NOLINE> " + routine);
            }
        }

        private String value(String... reference) {
            String value = globals(uci).get(List.of(reference));
            return value != null ? value : "";
        }

        private void set(String value, String... reference) {
            globals(uci).put(List.of(reference), value);
            changed = true;
        }

        /** The subscripts directly below a reference, in collation order. */
        private Set<String> subscripts(String... reference) {
            return below(uci, List.of(reference)).keySet().stream()
                    .filter(r -> r.size() > reference.length)
                    .map(r -> r.get(reference.length))
                    .collect(Collectors.toCollection(LinkedHashSet::new));
        }

        /** The values directly below a reference, in collation order. */
        private List<String> values(String... reference) {
            return below(uci, List.of(reference)).entrySet().stream()
                    .filter(e -> e.getKey().size() == reference.length + 1)
                    .map(Map.Entry::getValue)
                    .collect(Collectors.toList());
        }
    }
}
