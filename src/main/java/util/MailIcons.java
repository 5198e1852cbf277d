package util;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;

/**
 * Diese Klasse dient dem Laden von Icons.
 */
public class MailIcons {
	private static double fontSizeFactor = 1;
	private static Logger logger;

	/**
	 * Sie setzt den Faktor, um den die zur Anzeige verwendeten Icons skaliert werden.
	 *
	 * @param factor - Skalierungsfaktor
	 */
	public static void setFontSizeFactor(double factor) {
		fontSizeFactor = factor;
	}

	/**
	 * Liefert den Skalierungsfaktor der Icons (Standardwert ist 1).
	 *
	 * @return Skalierungsfaktor
	 */
	public static double getFontSizeFactor() {
		return fontSizeFactor;
	}

	/**
	 * Legt einen Logger fest, welcher bei Bedarf verwendet werden kann.
	 * @param logger - Logger, welcher verwendet werden soll
	 */
	public static void setLogger(Logger logger) {
		MailIcons.logger = logger;
	}
	
	/**
	 * Liefert einen zuvor gesetzten Logger.
	 * @return Logger, welcher in diesem Kontext verwendet werden soll
	 */
	public static Logger getLogger() {
		return logger;
	}
	
	/**
	 * Lädt ein Icon einer gewünschten Größe aus einem gewünschten Kontext.
	 *
	 * @param size    - gewünschte Größe
	 * @param context - gewünschter Kontext
	 * @param name    - gewünschter Name
	 *
	 * @return Bild-Icon
	 */
	public static ImageIcon getImageIcon(String size, String context, String name) {
		// The requested size is scaled, truncated to int, then snapped to one of the four folder
		// sizes 16, 22, 32 or 48. For example, "16" with factor 1.5 gives 24, which picks 22, and
		// with factor 2.5 gives 40, which picks 48.
		int newSize = (int) (Integer.parseInt(size) * fontSizeFactor);
		if (newSize < 20) newSize = 16;
		else if (newSize < 32) newSize = 22;
		else if (newSize < 40) newSize = 32;
		else newSize = 48;
		// The leading slash resolves the path from the classpath root, for example
		// /icons/22x22/<context>/<name>.png.
		String resourcePath = "/icons/" + newSize + "x" + newSize + "/" + context + "/" + name + ".png";
		URL url = MailIcons.class.getResource(resourcePath);
		if (url != null) {
			return new ImageIcon(url);
		}
		
		logger.log(Level.WARNING, "Ressource nicht gefunden: " + resourcePath);
		// The placeholder uses the unscaled requested size, not the snapped one, and falls back to
		// 16 when the size is not all digits.
		return getMissingImageIcon(size != null && size.matches("\\d+") ? Integer.parseInt(size) : 16);
	}

	/**
	 * Lädt ein Icon einer gewünschten Größe aus einem gewünschten Kontext.
	 *
	 * @param context - gewünschter Kontext
	 * @param name    - gewünschter Name
	 *
	 * @return Bild-Icon im Format 16x16 (bzw. vergrößert)
	 */
	public static ImageIcon getSmallImageIcon(String context, String name) {
		return getImageIcon("16", context, name);
	}

	/**
	 * Liefert ein Icon, eine Ersatz-Icon für Icons, welche nicht geladen werden konnten.
	 *
	 * @param size - gewünschte Größe (Höhe und Breite)
	 *
	 * @return Ersatz-Icon
	 */
	public static ImageIcon getMissingImageIcon(int size) {
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = image.createGraphics();
		// For size 16, offset is 4 and other is 12, so the red cross runs from 4 to 12 with a
		// stroke width of 2.
		int offset = (size * 30) / 100;
		int other = size - offset;
		graphics.setColor(Color.WHITE);
		graphics.fillRect(0, 0, size - 1, size - 1);
		graphics.setColor(Color.GRAY);
		graphics.draw3DRect(0, 0, size - 1, size - 1, false);
		graphics.setColor(Color.RED);
		graphics.setStroke(new BasicStroke((size / 8f)));
		graphics.drawLine(offset, offset, other, other);
		graphics.drawLine(offset, other, other, offset);
		graphics.dispose();
		return new ImageIcon(image);
	}
}
