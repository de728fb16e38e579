/*
 * Test helper: sets up MicroEmulator's default J2SE device without a window, so that tests can
 * create javax.microedition.lcdui Fonts, Images and Graphics. Call Emulator.init() first.
 */
package unnamed;

import java.io.InputStream;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

public class Emulator {
	/**
	 * Synchronized, and it returns at once if a device is already installed. Every test class can
	 * call it, and the device is built only once per JVM.
	 */
	public static synchronized void init() throws Exception {
		if (DeviceFactory.getDevice() != null) {
			return;
		}
		// Headless mode lets the J2SE display and font classes work with no screen.
		System.setProperty("java.awt.headless", "true");
		EmulatorContext context = new EmulatorContext() {
			// A display component with no UI, plus J2SE input and fonts, give MicroEmulator a
			// device that draws nowhere.
			DisplayComponent display = new NoUiDisplayComponent();
			InputMethod input = new J2SEInputMethod();
			DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			FontManager fonts = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() { return display; }
			public InputMethod getDeviceInputMethod() { return input; }
			public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
			public FontManager getDeviceFontManager() { return fonts; }
			// Resources are loaded from the test classpath.
			public InputStream getResourceAsStream(String name) { return Emulator.class.getResourceAsStream(name); }
			public boolean platformRequest(String url) { return false; }
		};
		// Installing the device here is what makes the null check above return early on later
		// calls.
		DeviceFactory.setDevice(DeviceImpl.create(context, Emulator.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
	}
}
