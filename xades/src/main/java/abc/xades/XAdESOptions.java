/*
 * Holds library settings as static fields, filled once by a static initializer from the user
 * preference node, with defaults for absent values, and written back on demand. Each option has a
 * typed setter and getter that switch on the enum. loadOption reads the preference keyed by the
 * constant's name and passes it to the matching setter. storeOptions reads every current value
 * through the getters, puts it under the same key and flushes the node.
 */
package abc.xades;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Library options, kept in user preferences under the "/cebip/xades" node.
 */
public class XAdESOptions {
	/**
	 * Constant names serve as preference keys, so renaming one leaves any value stored under the
	 * old name unread.
	 */
	static public enum Option {
		KeyNameInclude, KeyValueInclude, IssuerSerialInclude, SubjectNameInclude, 
		CertPathInclude, Base64Detection, DataDumpLinesLimit,
		EmailAddressKeyword, DetailedLog,
		DumpRootCertStore
	};
	protected static String emailAddressKeyword;
	protected static int dumpLinesLimit;
	protected static boolean 
		dumpRootCertStoreReq,
		detailedLogReq;
	protected static boolean base64Detection;
	protected static boolean 
		keyNameIncludeReq,
		keyValueIncludeReq,
		issuerSerialIncludeReq,
		subjectNameIncludeReq,
		certPathIncludeReq;
	/**
	 * Static initializers run in textual order, so this node exists before the static block below
	 * reads from it.
	 */
	static final Preferences prefs = Preferences.userRoot().node("/cebip/xades");
	public XAdESOptions() {}
	static {
		// Defaults apply only when the node holds no value, e.g. IssuerSerialInclude and
		// SubjectNameInclude start true and DataDumpLinesLimit starts at 10.
		loadOption(Option.KeyNameInclude, false);
		loadOption(Option.KeyValueInclude, false);
		loadOption(Option.IssuerSerialInclude, true);
		loadOption(Option.SubjectNameInclude, true);
		loadOption(Option.CertPathInclude, false);
		loadOption(Option.Base64Detection, false);
		loadOption(Option.EmailAddressKeyword, "EMAILADDRESS");
		loadOption(Option.DataDumpLinesLimit, 10);
		loadOption(Option.DetailedLog, false);
		loadOption(Option.DumpRootCertStore, false);
	}
	/**
	 * Options of another type fall to default and are ignored, so passing DataDumpLinesLimit here
	 * changes nothing.
	 */
	public static void setOption(Option sel, boolean newSetting) {
		switch (sel) {
		case KeyNameInclude:
			keyNameIncludeReq = newSetting;
			break;
		case KeyValueInclude:
			keyValueIncludeReq = newSetting;
			break;
		case IssuerSerialInclude:
			issuerSerialIncludeReq = newSetting;
			break;
		case SubjectNameInclude:
			subjectNameIncludeReq = newSetting;
			break;
		case CertPathInclude:
			certPathIncludeReq = newSetting;
			break;
		case Base64Detection:
			base64Detection = newSetting;
			break;
		case DetailedLog:
			detailedLogReq = newSetting;
			break;
		case DumpRootCertStore:
			dumpRootCertStoreReq = newSetting;
			break;
		default: break;
		}
	}
	public static void setOption(Option sel, int newSetting) {
		switch (sel) {
		case DataDumpLinesLimit:
			dumpLinesLimit = newSetting;
			break;
		default: break;
		}
	}
	public static void setOption(Option sel, String newSetting) {
		switch (sel) {
		case EmailAddressKeyword:
			emailAddressKeyword = newSetting;
			break;
		default: break;
		}
	}
	/**
	 * The type of defltVal picks the overload, so each option must be loaded with a default of its
	 * own type to reach its field.
	 */
	static void loadOption(Option sel, boolean defltVal) {
		setOption(sel, prefs.getBoolean(sel.name(), defltVal));
	}
	static void loadOption(Option sel, int defltVal) {
		setOption(sel, prefs.getInt(sel.name(), defltVal));
	}
	static void loadOption(Option sel, String defltVal) {
		setOption(sel, prefs.get(sel.name(), defltVal));
	}
	public static boolean getBoolOption(Option sel) {
		switch (sel) {
		case KeyNameInclude:
			return keyNameIncludeReq;
		case KeyValueInclude:
			return keyValueIncludeReq;
		case IssuerSerialInclude:
			return issuerSerialIncludeReq;
		case SubjectNameInclude:
			return subjectNameIncludeReq;
		case CertPathInclude:
			return certPathIncludeReq;
		case Base64Detection:
			return base64Detection;
		case DetailedLog:
				return detailedLogReq;
		case DumpRootCertStore:
			return dumpRootCertStoreReq;
		default: return false;
		}
	}
	/**
	 * -1 marks an option that is not an integer one.
	 */
	public static int getIntOption(Option sel) {
		switch (sel) {
		case DataDumpLinesLimit:
			return dumpLinesLimit;
		default: return -1;
		}
	}
	/**
	 * Returns null for any option other than EmailAddressKeyword.
	 */
	public static String getOption(Option sel) {
		switch (sel) {
		case EmailAddressKeyword:
			return emailAddressKeyword;
		default: return null;
		}
	}
	static void storeBoolOption(Option sel) {
		prefs.putBoolean(sel.name(), getBoolOption(sel));
	}
	static void storeIntOption(Option sel) {
		prefs.putInt(sel.name(), getIntOption(sel));
	}
	/**
	 * Preferences.put throws NullPointerException on a null value, so a null email keyword stops
	 * storeOptions before the flush.
	 */
	static void storeOption(Option sel) {
		prefs.put(sel.name(), getOption(sel));
	}
	/**
	 * Returns true once the flush to the backing store succeeds, false when it throws
	 * BackingStoreException.
	 */
	public static boolean storeOptions() {
		storeBoolOption(Option.KeyNameInclude);
		storeBoolOption(Option.KeyValueInclude);
		storeBoolOption(Option.IssuerSerialInclude);
		storeBoolOption(Option.SubjectNameInclude);
		storeBoolOption(Option.CertPathInclude);
		storeBoolOption(Option.Base64Detection);
		storeBoolOption(Option.DetailedLog);
		storeBoolOption(Option.DumpRootCertStore);
		storeIntOption(Option.DataDumpLinesLimit);
		storeOption(Option.EmailAddressKeyword);
		try {
			prefs.flush();
			return true;
		} catch (BackingStoreException e) {
			return false;
		}
	}
}
