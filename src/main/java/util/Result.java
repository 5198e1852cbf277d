package util;

/**
 * Mögliche Zustände, in denen eine Verarbeitung erfolgen kann
 */
public enum Result {
	/** Alle Daten wurden gefunden */
	SUCCESS,
	
	/** Nicht alle Daten wurden gefunden */
	INCOMPLETE,
	
	/** Es wurden keine Daten oder keine definierten Daten gefunden */
	FAILURE,
	
	/** Es wurden noch keine Daten ermittelt */
	NOT_SET,
	
	/** Die Verarbeitung wurde abgebrochen */
	CANCELLED
}
