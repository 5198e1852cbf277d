/*
 * Stand-in for the combo box of the host's coupling library. The plug-in calls only JComboBox
 * members on it, so it is a plain JComboBox.
 */
package de.abasoftgmbh.EVAJavaCouplingInterface.helpers;

import javax.swing.JComboBox;

public class ExtendedPopupComboBox extends JComboBox<Object> {
}
