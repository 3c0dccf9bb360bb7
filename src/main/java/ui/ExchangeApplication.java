package ui;

import org.apache.pivot.beans.BXMLSerializer;
import org.apache.pivot.beans.BeanAdapter;
import org.apache.pivot.collections.Map;
import org.apache.pivot.wtk.Application;
import org.apache.pivot.wtk.Display;
import org.apache.pivot.wtk.Window;

/**
 * The start: loads the window that the startup property "window" names (XMLUpload or XMLDownload)
 * from its BXML, opens it and hands it the startup properties sessionid, useragent, targetpage
 * and para. Hosted by Pivot's DesktopApplicationContext or BrowserApplicationContext.HostApplet.
 */
public class ExchangeApplication extends Application.Adapter {

	private Window window = null;

	@Override
	public void startup(Display display, Map<String, String> properties) throws Exception {
		final BXMLSerializer bxmlSerializer = new BXMLSerializer();
		window = (Window) bxmlSerializer.readObject(ExchangeApplication.class, properties.get("window") + ".bxml");

		window.open(display);

		// para goes last, into the open window: setPara fills the labels and may alert.
		final BeanAdapter bean = new BeanAdapter(window);
		for (String key : new String[] { "sessionid", "useragent", "targetpage", "para" }) {
			if (properties.containsKey(key)) {
				bean.put(key, properties.get(key));
			}
		}
	}

	@Override
	public boolean shutdown(boolean optional) {
		if (window != null) {
			window.close();
		}
		return false;
	}
}
