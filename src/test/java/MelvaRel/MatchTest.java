package MelvaRel;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

public class MatchTest {

	@BeforeClass
	public static void emulator() {
		Headless.main(new String[0]);
	}

	@Test
	public void startShowsThePitch() throws Exception {
		MatchMIDlet midlet = new MatchMIDlet();
		midlet.startApp();
		GameCanvas shown = (GameCanvas) Display.getDisplay(midlet).getCurrent();
		midlet.destroyApp(true);
		System.out.println(shown.width + "x" + shown.height);
		assertEquals(9, shown.layers.getSize());
		Image image = Image.createImage(shown.width, shown.height);
		shown.pitch.paint(image.getGraphics());
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, 2, shown.pitch.midY + 10, 1, 1);
		assertEquals(0x208020, pixel[0] & 0xffffff);
	}
}
