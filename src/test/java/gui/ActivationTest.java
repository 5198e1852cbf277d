/*
 * Opens each code dialog through a future and enters a wrong code three times. Each refusal shows
 * a warning with the attempts left and clears the field. After the third entry the dialog ends
 * with false, and Cancel ends it with false too. The second test also moves focus between OK and
 * Cancel with the arrow keys and closes with Escape. Leftover windows are closed after each test.
 */
package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Jobs 22 and 23: the code of the day, which is not shipped, so every entry is refused. */
class ActivationTest {

    @AfterEach
    void closeAll() {
        Ui.closeAll();
    }

    /**
     * open must create the dialog and return its result. It runs through Ui.async because the
     * modal dialog would otherwise block the test thread that has to drive it.
     */
    static void refusesThreeCodes(Callable<Boolean> open, String title) throws Exception {
        Future<Boolean> result = Ui.async(open);
        JDialog dialog = Ui.dialog(title);
        JFormattedTextField code = Ui.find(dialog, JFormattedTextField.class, f -> true);
        // remaining takes the values 2, 1 and 0, the attempts left after each entry. Only the
        // first two entries produce the warning; after the third the dialog closes without one,
        // and the future yields false.
        for (int remaining = 2; remaining >= 0; remaining--) {
            Ui.set(() -> code.setText("12345"));
            Ui.click(dialog, "OK");
            if (remaining > 0) {
                assertEquals("<html>Der eingegebene Tagescode ist ungültig.<br><br>Verbleibende Versuche: " + remaining + "</html>",
                        Ui.answer("Tagescode ungültig", "OK"));
                assertTrue(code.getText().isBlank());
            }
        }
        assertFalse(result.get(10, TimeUnit.SECONDS));

        // A second opening checks that Abbrechen also gives false.
        result = Ui.async(open);
        Ui.click(Ui.dialog(title), "Abbrechen");
        assertFalse(result.get(10, TimeUnit.SECONDS));
    }

    @Test
    void theActivationRefusesAWrongCodeTellsTheAttemptsLeftAndClosesWithFalseAfterTheThird() throws Exception {
        refusesThreeCodes(() -> new MailActivationDialog(null).getResult(), "E-Mail-Funktion aktivieren");
    }

    @Test
    void switchingThePrivacyWarningOffChecksTheSameAndArrowKeysMoveBetweenTheButtons() throws Exception {
        refusesThreeCodes(() -> new MailPrivacyWarningDeactivationDialog(null).getResult(), "Datenschutzwarnung deaktivieren");

        Ui.async(() -> new MailPrivacyWarningDeactivationDialog(null).getResult());
        JDialog dialog = Ui.dialog("Datenschutzwarnung deaktivieren");
        AbstractButton ok = Ui.button(dialog, "OK"), cancel = Ui.button(dialog, "Abbrechen");
        // Focus is requested on the event-dispatch thread and awaited before each key is sent,
        // because requestFocusInWindow only asks for focus.
        Ui.set(ok::requestFocusInWindow);
        MailDialogTest.waitFor(ok::isFocusOwner);
        Ui.key(ok, KeyEvent.VK_RIGHT);
        MailDialogTest.waitFor(cancel::isFocusOwner);
        Ui.key(cancel, KeyEvent.VK_LEFT);
        MailDialogTest.waitFor(ok::isFocusOwner);
        // Escape is sent to the focused button, and the dialog must disappear.
        Ui.key(ok, KeyEvent.VK_ESCAPE);
        Ui.gone(dialog);
    }
}
