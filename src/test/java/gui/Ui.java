package gui;

import de.abasoftgmbh.EVAJavaCouplingInterface.EVAConnector;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import util.MailIcons;
import util.Result;
import welvedor.IndexSection;
import welvedor.WelveDor;

/**
 * Drives the modal dialogs from the test thread while the code under test blocks in another one.
 */
public final class Ui {

    public static final Logger LOGGER = Logger.getLogger("WelveDorTest");

    static {
        MailIcons.setLogger(LOGGER);
    }

    private Ui() {
    }

    /** A stand-in server over a fresh copy of the sample practice (under target/, which closing dialogs still write to). */
    public static EVAConnector connector() throws IOException {
        return new EVAConnector(copy());
    }

    public static Path copy() throws IOException {
        Path data = Files.createTempDirectory(Files.createDirectories(Paths.get("target", "daten")), "praxis").resolve("praxis.txt");
        return Files.copy(Paths.get("stubs", "data", "praxis.txt"), data);
    }

    /** Opens the mail plug-in as the host does, on its own thread. */
    public static Future<Result> open(EVAConnector connector, int patient, LinkedList<IndexSection> sections, File archivDir) {
        return async(() -> new WelveDor(null, 1.0, connector, "EVA", LOGGER, 1, "Beispiel", patient,
                sections != null ? sections : new LinkedList<>(), archivDir, "EM").showDialog());
    }

    /** Opens the mail dialog for a patient with the privacy warning switched off. */
    public static JDialog mailDialog(EVAConnector connector, int patient, LinkedList<IndexSection> sections, File archivDir) throws Exception {
        connector.executeCommand("EVA", "S ^PRM(\"WELVEDOR\",\"Einstellung\",\"Datenschutzwarnung deaktiviert\")=\"*\"");
        for (Window window : Window.getWindows())
            gone(window);
        open(connector, patient, sections, archivDir);
        JDialog mail = dialog("EVA-Mail V");
        // Warten, bis der vorausgewählte Textbaustein geladen ist (er wird später im Event-Thread gesetzt).
        for (int i = 0; i < 100 && edt(() -> Ui.<JTextField>labelled(mail, "Betreff:").getText().isEmpty()); i++)
            sleep(50);
        edt(() -> null);
        return mail;
    }

    /** Runs a blocking call (a modal dialog) on the event thread, as the host does. */
    public static <T> Future<T> async(Callable<T> call) {
        CompletableFuture<T> future = new CompletableFuture<>();
        SwingUtilities.invokeLater(() -> {
            try {
                future.complete(call.call());
            } catch (Throwable ex) {
                future.completeExceptionally(ex);
            }
        });
        return future;
    }

    /** Waits for a showing dialog whose title starts with the text. */
    public static JDialog dialog(String title) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            for (Window window : Window.getWindows())
                if (window instanceof JDialog && window.isShowing() && ((JDialog) window).getTitle() != null
                        && ((JDialog) window).getTitle().startsWith(title)) {
                    // Die Ereignisse des Öffnens abwarten (JOptionPane setzt beim Anzeigen seinen Wert zurück).
                    sleep(150);
                    edt(() -> null);
                    return (JDialog) window;
                }
            sleep(50);
        }
        throw new AssertionError("Kein Dialog: " + title + " (offen: " + Arrays.stream(Window.getWindows())
                .filter(Window::isShowing).map(w -> w instanceof JDialog ? ((JDialog) w).getTitle() : w.getName())
                .reduce("", (a, b) -> a + " | " + b) + ")");
    }

    /** Waits until the dialog is gone. */
    public static void gone(Window window) {
        long end = System.currentTimeMillis() + 20000;
        while (window.isShowing() && System.currentTimeMillis() < end)
            sleep(50);
        if (window.isShowing())
            throw new AssertionError("Dialog noch offen");
    }

    public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        for (Component component : root.getComponents()) {
            if (type.isInstance(component) && test.test(type.cast(component)))
                return type.cast(component);
            if (component instanceof Container) {
                T found = find((Container) component, type, test);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** The button with this text or tooltip. */
    public static AbstractButton button(Container root, String text) {
        AbstractButton button = find(root, AbstractButton.class,
                b -> text.equals(b.getText()) || text.equals(b.getToolTipText()));
        if (button == null)
            throw new AssertionError("Kein Knopf: " + text);
        return button;
    }

    /** The component that the label with this text stands for. */
    @SuppressWarnings("unchecked")
    public static <T extends Component> T labelled(Container root, String label) {
        return (T) find(root, JLabel.class, l -> label.equals(l.getText())).getLabelFor();
    }

    /** Clicks later on the event thread, so that a modal dialog it opens does not block the test. */
    public static void click(Container root, String text) {
        AbstractButton button = button(root, text);
        SwingUtilities.invokeLater(button::doClick);
    }

    /** Waits for the dialog and clicks one of its buttons; returns the message it showed. */
    public static String answer(String title, String buttonText) {
        JDialog dialog = dialog(title);
        String message = message(dialog);
        click(dialog, buttonText);
        gone(dialog);
        return message;
    }

    /** Types into the text field of a dialog and confirms it. */
    public static void input(String title, String text) {
        JDialog dialog = dialog(title);
        JTextField field = find(dialog, JTextField.class, f -> f.isEditable());
        edt(() -> {
            field.setText(text);
            return null;
        });
        click(dialog, "OK");
        gone(dialog);
    }

    /** Sets a value on the event thread. */
    public static void set(Runnable action) {
        edt(() -> {
            action.run();
            return null;
        });
    }

    /** The message of an option pane. */
    public static String message(JDialog dialog) {
        JOptionPane pane = find(dialog.getContentPane(), JOptionPane.class, p -> true);
        return pane != null ? String.valueOf(pane.getMessage()) : null;
    }

    /** Types a key into the key listeners of a component. */
    public static void key(Component component, int keyCode) {
        key(component, keyCode, 0);
    }

    public static void key(Component component, int keyCode, int modifiers) {
        KeyEvent event = new KeyEvent(component, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, keyCode, KeyEvent.CHAR_UNDEFINED);
        SwingUtilities.invokeLater(() -> {
            for (KeyListener listener : component.getKeyListeners())
                listener.keyPressed(event);
        });
    }

    /** Presses a key bound in the dialog's window-wide key bindings. */
    public static void binding(JDialog dialog, int keyCode) {
        Object name = dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).get(KeyStroke.getKeyStroke(keyCode, 0));
        SwingUtilities.invokeLater(() -> dialog.getRootPane().getActionMap().get(name)
                .actionPerformed(new ActionEvent(dialog, ActionEvent.ACTION_PERFORMED, "")));
    }

    /** Disposes every window a test left open. */
    public static void closeAll() {
        for (Window window : Window.getWindows())
            if (window.isShowing())
                SwingUtilities.invokeLater(window::dispose);
        sleep(200);
    }

    /** Closes the window as its close button does. */
    public static void close(Window window) {
        SwingUtilities.invokeLater(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
    }

    /** Chooses files in the open file chooser. */
    public static void choose(File... files) {
        JFileChooser chooser = find(dialog("Dateien anhängen"), JFileChooser.class, c -> true);
        SwingUtilities.invokeLater(() -> {
            chooser.setSelectedFiles(files);
            chooser.approveSelection();
        });
    }

    /** Runs on the event thread and waits for the value. */
    public static <T> T edt(Callable<T> call) {
        if (SwingUtilities.isEventDispatchThread()) {
            try {
                return call.call();
            } catch (Exception ex) {
                throw new AssertionError(ex);
            }
        }
        AtomicReference<T> value = new AtomicReference<>();
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    value.set(call.call());
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            });
        } catch (Exception ex) {
            throw new AssertionError(ex);
        }
        return value.get();
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }
}
