package util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FocusTraversalPolicy;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;

/**
 * Hilfsfunktionen für Layout, Tastatursteuerung und Dateien, die von allen Dialogen genutzt werden.
 */
public class Misc {
	/** Der Tagescode der Hotline wird nicht mit ausgeliefert, daher passt keine Eingabe. */
	public static final String DAILY_CODE = null;

	/** Erkennt einen bereits nummerierten Namen, z.B. "a (2)" */
	private static final Pattern doubledNamePattern = Pattern.compile("(.*) \\((\\d+)\\)");

	/**
	 * Erzeugt GridBagConstraints für eine Zelle. Eine negative Breite (Höhe) lässt die Zelle
	 * horizontal (vertikal) wachsen; verwendet wird jeweils der Betrag.
	 *
	 * @param gridx  - Spalte
	 * @param gridy  - Zeile
	 * @param width  - Anzahl der Spalten
	 * @param height - Anzahl der Zeilen
	 * @param insets - Außenabstände
	 *
	 * @return die GridBagConstraints
	 */
	public static GridBagConstraints createGBC(int gridx, int gridy, int width, int height, Insets insets) {
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = gridx;
		gbc.gridy = gridy;
		gbc.gridwidth = Math.abs(width);
		gbc.gridheight = Math.abs(height);
		gbc.weightx = (width < 0 ? 1 : 0);
		gbc.weighty = (height < 0 ? 1 : 0);
		if (width < 0 && height < 0) gbc.fill = GridBagConstraints.BOTH;
		else if (width < 0) gbc.fill = GridBagConstraints.HORIZONTAL;
		else if (height < 0) gbc.fill = GridBagConstraints.VERTICAL;
		if (insets != null) gbc.insets = insets;
		return gbc;
	}

	public static GridBagConstraints createGBC(int gridx, int gridy, int width, int height) {
		return createGBC(gridx, gridy, width, height, null);
	}

	public static GridBagConstraints createGBC(int gridx, int gridy, int width, Insets insets) {
		return createGBC(gridx, gridy, width, 1, insets);
	}

	public static GridBagConstraints createGBC(int gridx, int gridy, int width) {
		return createGBC(gridx, gridy, width, 1, null);
	}

	/**
	 * Gibt allen Komponenten die größte bevorzugte Breite und Höhe unter ihnen und packt das
	 * Fenster erneut.
	 *
	 * @param components - anzugleichende Komponenten
	 */
	public static void unifyComponentSize(JComponent... components) {
		int width = 0, height = 0;
		for (JComponent component : components) {
			width = Math.max(width, component.getPreferredSize().width);
			height = Math.max(height, component.getPreferredSize().height);
		}
		for (JComponent component : components)
			setComponentSize(component, new Dimension(width, height));
		Window window = (components.length > 0 ? SwingUtilities.getWindowAncestor(components[0]) : null);
		if (window != null) window.pack();
	}

	/**
	 * Setzt Mindest-, Vorzugs- und Maximalgröße einer Komponente.
	 */
	public static void setComponentSize(JComponent component, Dimension size) {
		component.setMinimumSize(size);
		component.setPreferredSize(size);
		component.setMaximumSize(size);
	}

	/**
	 * Legt die Reihenfolge fest, in der Tab und Umschalt+Tab die Komponenten durchlaufen.
	 * Deaktivierte und unsichtbare Komponenten werden übersprungen.
	 */
	public static void setFocusOrder(Container container, Component... components) {
		final List<Component> order = Arrays.asList(components);
		container.setFocusTraversalPolicy(new FocusTraversalPolicy() {
			private Component step(int index, int direction) {
				for (int i = 1; i <= order.size(); i++) {
					Component component = order.get(Math.floorMod(index + direction * i, order.size()));
					if (component.isEnabled() && component.isShowing() && component.isFocusable()) return component;
				}
				return null;
			}

			@Override
			public Component getComponentAfter(Container root, Component component) {
				return step(order.indexOf(component), 1);
			}

			@Override
			public Component getComponentBefore(Container root, Component component) {
				int index = order.indexOf(component);
				return step(index < 0 ? order.size() : index, -1);
			}

			@Override
			public Component getFirstComponent(Container root) {
				return step(-1, 1);
			}

			@Override
			public Component getLastComponent(Container root) {
				return step(order.size(), -1);
			}

			@Override
			public Component getDefaultComponent(Container root) {
				return getFirstComponent(root);
			}
		});
	}

	/**
	 * Links und Rechts bewegen den Fokus auf einem Button zum vorigen bzw. nächsten Button der
	 * Liste. Textfelder, Textbereiche und ComboBoxen behalten ihre Pfeiltasten.
	 */
	public static void addArrowKeyListener(JComponent... components) {
		final List<JButton> buttons = Arrays.stream(components)
				.filter(component -> component instanceof JButton)
				.map(component -> (JButton) component)
				.collect(Collectors.toList());
		for (JButton button : buttons) {
			button.addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					int index = buttons.indexOf(button);
					if (e.getKeyCode() == KeyEvent.VK_LEFT && index > 0)
						buttons.get(index - 1).requestFocusInWindow();
					else if (e.getKeyCode() == KeyEvent.VK_RIGHT && index < buttons.size() - 1)
						buttons.get(index + 1).requestFocusInWindow();
				}
			});
		}
	}

	/**
	 * Der Standard-Button (Enter) folgt dem Fokus: ein fokussierter Button der Liste wird zum
	 * Standard-Button, sonst der übergebene Button (null: keiner).
	 */
	public static void setMoveDefaultButton(JDialog dialog, JButton defaultButton, JComponent... components) {
		dialog.getRootPane().setDefaultButton(defaultButton);
		for (JComponent component : components) {
			component.addFocusListener(new FocusAdapter() {
				@Override
				public void focusGained(FocusEvent e) {
					dialog.getRootPane().setDefaultButton(component instanceof JButton ? (JButton) component : defaultButton);
				}
			});
		}
	}

	/**
	 * Escape schließt den Dialog.
	 *
	 * @param dialog   - der Dialog
	 * @param hideOnly - true: der Dialog wird nur versteckt, false: er wird freigegeben
	 */
	public static void addEscapeKeyListener(JDialog dialog, boolean hideOnly) {
		dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
		dialog.getRootPane().getActionMap().put("escape", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (hideOnly) dialog.setVisible(false);
				else dialog.dispose();
			}
		});
	}

	/**
	 * Liefert alle Komponenten unterhalb eines Containers.
	 */
	public static List<Component> getAllComponentsRecursively(Container container) {
		List<Component> components = new ArrayList<>();
		for (Component component : container.getComponents()) {
			components.add(component);
			if (component instanceof Container)
				components.addAll(getAllComponentsRecursively((Container) component));
		}
		return components;
	}

	/**
	 * Liefert ein vollständig transparentes Icon.
	 */
	public static ImageIcon createTransparentIcon(int width, int height) {
		return new ImageIcon(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB));
	}

	/**
	 * Löscht eine Datei bzw. ein Verzeichnis samt Inhalt, falls vorhanden. Fehler werden nur
	 * protokolliert.
	 */
	public static void clean(Path path, Logger logger) {
		if (path == null || !Files.exists(path)) return;
		try {
			if (Files.isDirectory(path)) FileUtils.deleteDirectory(path.toFile());
			else Files.delete(path);
		} catch (IOException ex) {
			logger.log(Level.WARNING, "Datei oder Verzeichnis konnte nicht gelöscht werden: " + path.toAbsolutePath(), ex);
		}
	}

	public static void clean(File file, Logger logger) {
		clean(file != null ? file.toPath() : null, logger);
	}

	/**
	 * Liefert den nächsten Namen für einen doppelten Namen: "a.pdf" wird zu "a (2).pdf", dieser
	 * zu "a (3).pdf". Verzeichnisnamen behalten ihre Punkte.
	 *
	 * @param name      - der doppelte Name
	 * @param directory - true, falls es sich um ein Verzeichnis handelt
	 *
	 * @return der neue Name
	 */
	public static String renameDoubledFile(String name, boolean directory) {
		int dot = name.lastIndexOf('.');
		String base = (!directory && dot > 0 ? name.substring(0, dot) : name);
		String extension = name.substring(base.length());
		int number = 2;
		Matcher matcher = doubledNamePattern.matcher(base);
		if (matcher.matches()) {
			base = matcher.group(1);
			number = Integer.parseInt(matcher.group(2)) + 1;
		}
		return base + " (" + number + ")" + extension;
	}

	/**
	 * Führt eine Aufgabe in einem anderen Thread aus und wartet auf sie.
	 *
	 * @return true, falls die Aufgabe rechtzeitig und ohne Fehler endete
	 */
	public static boolean executeWithTimeout(Runnable runnable, long timeout, TimeUnit unit) {
		ExecutorService executorService = Executors.newSingleThreadExecutor();
		Future<?> future = executorService.submit(runnable);
		try {
			future.get(timeout, unit);
			return true;
		} catch (TimeoutException ex) {
			future.cancel(true);
			return false;
		} catch (ExecutionException ex) {
			return false;
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			return false;
		} finally {
			executorService.shutdown();
		}
	}

	/**
	 * Liefert den Text ohne Steuerzeichen.
	 */
	public static String removeControlCharacters(String text) {
		return text.replaceAll("\\p{Cntrl}", "");
	}
}
