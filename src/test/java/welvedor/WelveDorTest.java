/*
 * Drives the plug-in's entry point, WelveDor.showDialog, through its dialogs. show builds a
 * WelveDor with no owner, no sections and no archive folder for a given workstation and patient,
 * and returns a future of the Result of showDialog. The tests then press buttons found by dialog
 * title and button text and check that result. Host settings are changed with M SET commands on
 * the connector before the call that must see them, and warning tests PrivacyWarningDialog on its
 * own.
 */
package welvedor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.abasoftgmbh.EVAJavaCouplingInterface.EVAConnector;
import de.abasoftgmbh.EVAJavaCouplingInterface.exceptions.MumpsExecuteException;

import gui.PrivacyWarningDialog;
import gui.Ui;

import java.awt.event.KeyEvent;
import java.util.LinkedList;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import util.Result;

/** Jobs 1 and 2: the host opens the plug-in; the privacy warning. */
class WelveDorTest {

    /**
     * Each call makes a new WelveDor; callers wait on the future with a timeout, so a dialog left
     * open fails the test instead of hanging it.
     */
    private Future<Result> show(EVAConnector connector, int screen, int patient) {
        return Ui.async(() -> new WelveDor(null, 1.0, connector, "EVA", Ui.LOGGER, screen, "Beispiel", patient,
                new LinkedList<>(), null, "EM").showDialog());
    }

    @AfterEach
    void closeAll() {
        Ui.closeAll();
    }

    @Test
    void opensTheMailDialogBehindThePrivacyWarningAndHandsBackItsResult() throws Exception {
        Future<Result> result = show(Ui.connector(), 1, 42);
        // The privacy warning comes first, and only after it is accepted does the mail dialog
        // addressed to the patient appear.
        Ui.click(Ui.dialog("Datenschutzwarnung"), "Verstanden");
        Ui.click(Ui.dialog("EVA-Mail V256.1.0  –  E-Mail an Patientin"), "Abbrechen");
        assertEquals(Result.CANCELLED, result.get(20, TimeUnit.SECONDS));
    }

    @Test
    void failsWithoutADialogWhenTheWorkstationIsNotEnabledOrALoadFailed() throws Exception {
        EVAConnector connector = Ui.connector();
        // Workstation 2 gets FAILURE with no dialog to press, which the 10-second wait relies on.
        assertEquals(Result.FAILURE, show(connector, 2, 42).get(10, TimeUnit.SECONDS));
        // With the mail function set to 3-12, workstation 1 fails as well.
        connector.executeCommand("EVA", "S ^PRM(\"WELVEDOR\",\"Einstellung\",\"E-Mail-Funktion aktiviert\")=\"3-12\"");
        assertEquals(Result.FAILURE, show(connector, 1, 42).get(10, TimeUnit.SECONDS));
        // Workstation 12 passes the 3-12 setting, so this failure must come from loading the form
        // stamps, which this connector makes throw <NOLINE>.
        assertEquals(Result.FAILURE, show(new EVAConnector(Ui.copy()) {
            @Override
            public synchronized String executeCommand(String uci, String command) throws MumpsExecuteException, java.rmi.RemoteException {
                if (command.contains("GetFormStamps"))
                    throw new MumpsExecuteException("<NOLINE>");
                return super.executeCommand(uci, command);
            }
        }, 12, 42).get(10, TimeUnit.SECONDS));
    }

    @Test
    void theWarningIsSkippedForAWorkstationThatSwitchedItOffAndForTheSentinelPatient() throws Exception {
        EVAConnector connector = Ui.connector();
        // With this setting workstation 1 goes straight to the mail dialog with no warning.
        connector.executeCommand("EVA", "S ^PRM(\"WELVEDOR\",\"Einstellung\",\"Datenschutzwarnung deaktiviert\")=\"3-1\"");
        Future<Result> result = show(connector, 1, 42);
        Ui.click(Ui.dialog("EVA-Mail V"), "Abbrechen");
        assertEquals(Result.CANCELLED, result.get(20, TimeUnit.SECONDS));

        // The setting is cleared again to show that the sentinel patient skips the warning without
        // it.
        connector.executeCommand("EVA", "S ^PRM(\"WELVEDOR\",\"Einstellung\",\"Datenschutzwarnung deaktiviert\")=\"\"");
        result = show(connector, 1, WelveDor.ABASOFT_PATIENT);
        JDialog mail = Ui.dialog("EVA-Mail V256.1.0  –  E-Mail an Nordlicht");
        // For that patient the recipient field starts out filled with the support address.
        assertEquals("support@nordlicht.example", Ui.<JTextField>labelled(mail, "An:").getText());
        Ui.click(mail, "Abbrechen");
        assertEquals(Result.CANCELLED, result.get(20, TimeUnit.SECONDS));
    }

    @Test
    void thePrivacyWarningGoesOnOnlyWhenUnderstood() throws Exception {
        // Only the Verstanden button and the V key binding return true; Abbrechen, the C and
        // Escape keys and closing the window give false.
        assertTrue(warning(dialog -> Ui.click(dialog, "Verstanden")));
        assertTrue(warning(dialog -> Ui.binding(dialog, KeyEvent.VK_V)));
        assertFalse(warning(dialog -> Ui.click(dialog, "Abbrechen")));
        assertFalse(warning(dialog -> Ui.binding(dialog, KeyEvent.VK_C)));
        assertFalse(warning(dialog -> Ui.binding(dialog, KeyEvent.VK_ESCAPE)));
        assertFalse(warning(Ui::close));

        Future<Result> result = show(Ui.connector(), 1, 42);
        Ui.click(Ui.dialog("Datenschutzwarnung"), "Abbrechen");
        // Cancelling the warning inside the plug-in ends showDialog with CANCELLED.
        assertEquals(Result.CANCELLED, result.get(10, TimeUnit.SECONDS));
    }

    /**
     * Opens the warning alone with no owner, applies the given action to it and waits at most 10
     * seconds for getResult.
     */
    private boolean warning(java.util.function.Consumer<JDialog> action) throws Exception {
        Future<Boolean> result = Ui.async(() -> new PrivacyWarningDialog(null).getResult());
        action.accept(Ui.dialog("Datenschutzwarnung"));
        return result.get(10, TimeUnit.SECONDS);
    }
}
