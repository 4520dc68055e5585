package com.ixrilia.zc.ui.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixrilia.zc.DeviceFactory;
import com.ixrilia.zc.IStorage;
import com.ixrilia.zc.IStreamConnector;

import java.io.IOException;
import java.util.Vector;

/**
 * Keeps the controller UI's settings in SharedPreferences. Connectors are kept as name and URI and
 * rebuilt with DeviceFactory.getStreamConnector(name, uri).
 */
final class PreferencesStorage implements IStorage {

	private static final String PREFERENCES_NAME = "com.ixrilia.zc.ui";
	private static final String AUTO_CONNECT = "autoConnect";
	/**
	 * Prefix of the last connector of a controller, followed by the controller id.
	 */
	private static final String LAST = "last";
	/**
	 * Prefix of the quick-connect entries, followed by their index, most recent first.
	 */
	private static final String QUICK = "quick";
	private static final String QUICK_COUNT = "quickCount";
	private static final String NAME = ".name";
	private static final String URI = ".uri";

	private final SharedPreferences preferences;

	PreferencesStorage(Context context) {
		this.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public boolean isAutoConnectEnabled() {
		// Auto-connect is on until the user turns it off.
		return this.preferences.getBoolean(AUTO_CONNECT, true);
	}

	public void setAutoConnectEnabled(boolean enabled) {
		// commit writes before returning, so the value is stored when this call ends.
		this.preferences.edit().putBoolean(AUTO_CONNECT, enabled).commit();
	}

	public IStreamConnector getLastStreamConnector(int controllerId) {
		// Keys are the prefix plus the id, e.g. "last3"; no stored URI under it gives null.
		return load(LAST + controllerId);
	}

	/**
	 * Saves the connector as the controller's last one and puts it at the top of the
	 * quick-connect list, dropping an older entry with the same URI.
	 */
	public void setLastStreamConnector(int controllerId, IStreamConnector connector) {
		String uri;
		try {
			uri = connector.getUri();
		} catch (IOException e) {
			// a connector without a URI cannot be rebuilt later
			return;
		}
		// The last connector and the whole list go through one editor and one commit, so they are
		// stored together.
		SharedPreferences.Editor editor = this.preferences.edit();
		save(editor, LAST + controllerId, connector.getName(), uri);

		// Reads come from the stored values while writes go to the editor, so moving entries down
		// never reads one just overwritten. Example: list [A, B, C], saving B: A goes to quick1, C
		// to quick2, B to quick0, count 3, giving [B, A, C]; saving a new D instead gives [D, A,
		// B, C], count 4.
		int count = this.preferences.getInt(QUICK_COUNT, 0);
		int newCount = 1;
		for (int i = 0; i < count; i++) {
			String oldUri = this.preferences.getString(QUICK + i + URI, null);
			// URIs match regardless of case; a stored null URI never matches and is carried along.
			if (!uri.equalsIgnoreCase(oldUri)) {
				save(editor, QUICK + newCount++, this.preferences.getString(QUICK + i + NAME, null), oldUri);
			}
		}
		save(editor, QUICK + 0, connector.getName(), uri);
		editor.putInt(QUICK_COUNT, newCount).commit();
	}

	/**
	 * Rebuilds the quick-connect list; entries that can no longer be rebuilt are left out.
	 */
	public Vector<IStreamConnector> getQuickStreamConnectorList() {
		int count = this.preferences.getInt(QUICK_COUNT, 0);
		Vector<IStreamConnector> list = new Vector<IStreamConnector>(count);
		for (int i = 0; i < count; i++) {
			IStreamConnector connector = load(QUICK + i);
			if (connector != null) {
				list.addElement(connector);
			}
		}
		return list;
	}

	private IStreamConnector load(String key) {
		String uri = this.preferences.getString(key + URI, null);
		if (uri == null) {
			return null;
		}
		// A null from the factory is how the quick list comes to skip an entry.
		return DeviceFactory.getStreamConnector(this.preferences.getString(key + NAME, null), uri);
	}

	private static void save(SharedPreferences.Editor editor, String key, String name, String uri) {
		// Name and URI of one entry share the key, e.g. quick0.name and quick0.uri.
		editor.putString(key + NAME, name).putString(key + URI, uri);
	}
}
