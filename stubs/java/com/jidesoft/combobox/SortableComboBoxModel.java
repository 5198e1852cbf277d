/*
 * Stand-in for the commercial JIDE class of the same name, which no registry serves: a combo-box
 * model built from another model that holds its items sorted by their text, ignoring case.
 * Only the constructor the plug-in calls is here.
 */
package com.jidesoft.combobox;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;

public class SortableComboBoxModel<E> extends DefaultComboBoxModel<E> {

    public SortableComboBoxModel(ComboBoxModel<E> model) {
        List<E> items = new ArrayList<>();
        for (int i = 0; i < model.getSize(); i++)
            items.add(model.getElementAt(i));
        items.sort((a, b) -> String.valueOf(a).compareToIgnoreCase(String.valueOf(b)));
        items.forEach(this::addElement);
    }
}
