/*
 * Runs the MIDlet headless in MicroEmulator and walks its menus by handing commands straight to
 * each screen's listener, then checks titles, list entries, article texts and command labels. The
 * helpers chain: select marks a list entry and fires SELECT_COMMAND through act, and act fires a
 * command and then uses waitFor to poll Display until a different screen appears, so each step
 * returns the next screen. The fields midlet, display, root and messages are set up once and
 * shared by every test. Several tests expect to start from root, and test9Exit must come last.
 */
package nortalin.crf;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Drives the MIDlet in MicroEmulator through its own listeners. The program's classes live in the
 * emulator's MIDlet class loader, so they are reached by reflection. Exit runs last, as it ends
 * the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CRFMainTest {
	static MIDlet midlet;
	static Display display;
	static List root;
	/**
	 * Vector's methods are synchronized, so the emulator's message listener can add to it while
	 * test7About polls it.
	 */
	static final java.util.List<String> messages = new Vector<String>();

	@BeforeClass
	public static void startEmulator() throws Exception {
		// Registered before the emulator starts, so no message is missed; only the text part of
		// each message is kept.
		Message.addListener((level, title, text, e) -> messages.add(text));
		Headless.main(new String[] {"nortalin.crf.CRFMain"});
		midlet = MIDletBridge.getCurrentMIDlet();
		display = Display.getDisplay(midlet);
		// A null old screen means any List qualifies, so this waits for the first List the MIDlet
		// shows.
		root = (List) waitFor(null, List.class);
	}

	/** The program's class nortalin.<cls>, as the MIDlet sees it. */
	static Class<?> program(String cls) throws Exception {
		return midlet.getClass().getClassLoader().loadClass("nortalin." + cls);
	}

	static Object field(String cls, String name) throws Exception {
		// The receiver is null because the field is read as static; getField finds only public
		// fields.
		return program(cls).getField(name).get(null);
	}

	static Object call(Object o, Class<?> c, String name) throws Exception {
		// getDeclaredMethod searches only c itself, so callers pass the declaring class, such as
		// Displayable or Item, rather than the object's runtime class. setAccessible lets it
		// invoke non-public, no-argument methods.
		Method m = c.getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(o);
	}

	/** Waits until the current screen is of that kind, and not the one given. */
	static Displayable waitFor(Displayable old, Class<?> kind) throws InterruptedException {
		// 200 polls 50 ms apart allow about 10 seconds before failing.
		for (int i = 0; i < 200; i++) {
			Displayable d = display.getCurrent();
			// Screens are compared by identity, so re-showing the same object never ends the wait.
			if (kind.isInstance(d) && d != old) return d;
			Thread.sleep(50);
		}
		fail("screen stayed " + display.getCurrent());
		// fail throws, so this return only satisfies the compiler.
		return null;
	}

	/** Gives the command to the screen's own listener and returns the screen it leads to. */
	static Displayable act(Command c, Displayable d) throws Exception {
		((CommandListener) call(d, Displayable.class, "getCommandListener")).commandAction(c, d);
		// Any screen other than d counts as the result, so a command that keeps d current makes
		// this fail after the timeout.
		return waitFor(d, Displayable.class);
	}

	static Displayable select(List l, int index) throws Exception {
		// The entry is marked before SELECT_COMMAND is sent, as when a user picks it.
		l.setSelectedIndex(index, true);
		return act(List.SELECT_COMMAND, l);
	}

	static Displayable back(Displayable d) throws Exception {
		// Sends the Command object the program itself defines in crf.Manager, not a new one built
		// here.
		return act((Command) field("crf.Manager", "cBack"), d);
	}

	static java.util.List<String> commands(Displayable d) throws Exception {
		java.util.List<String> labels = new ArrayList<String>();
		// The command list is read reflectively from Displayable and kept in its stored order.
		for (Object c : (Vector<?>) call(d, Displayable.class, "getCommands")) labels.add(((Command) c).getLabel());
		return labels;
	}

	static java.util.List<String> entries(List l) {
		java.util.List<String> s = new ArrayList<String>();
		for (int i = 0; i < l.size(); i++) s.add(l.getString(i));
		return s;
	}

	/** Checks an Article's heading, text and paging commands. */
	static void assertArticle(Displayable d, String header, String body, boolean prev, boolean next) throws Exception {
		Form f = (Form) d;
		// The text is the form's last item; on symbol pages an image comes before it.
		StringItem text = (StringItem) f.get(f.size() - 1);
		assertEquals(header + "\n", text.getLabel());
		assertEquals(body, text.getText());
		java.util.List<String> c = commands(d);
		assertEquals(prev, c.contains("Предыдущая"));
		assertEquals(next, c.contains("Следующая"));
		assertTrue(c.contains("Назад"));
	}

	@Test
	public void test1Start() throws Exception {
		assertEquals("Конституция РФ", root.getTitle());
		assertEquals(Arrays.asList("Преамбула", "Раздел первый", "Раздел второй", "Символика РФ"), entries(root));
		assertEquals(Arrays.asList("Выход", "О программе"), commands(root));
	}

	@Test
	public void test2Preamble() throws Exception {
		Displayable a = select(root, 0);
		assertArticle(a, "Преамбула", "Текст преамбулы.", false, false);
		assertSame(root, back(a));
	}

	@Test
	public void test3SectionOne() throws Exception {
		List one = (List) select(root, 1);
		assertEquals("Раздел первый", one.getTitle());
		// Section one holds 9 chapters, and chapter two lists articles 17 to 64, which is 48
		// entries.
		assertEquals(9, one.size());
		assertEquals("1. Основы конституционного строя", one.getString(0));
		assertEquals("9. Конституционные поправки и пересмотр Конституции", one.getString(8));
		List chapter = (List) select(one, 1);
		assertEquals("2. Права и свободы человека и гражданина", chapter.getTitle());
		assertEquals(48, chapter.size());
		assertEquals("Статья 17", chapter.getString(0));
		assertEquals("Статья 64", chapter.getString(47));
		// Index 3 in a list starting at article 17 is article 20.
		Displayable a = select(chapter, 3);
		assertArticle(a, "Статья 20", "Текст статьи 20.", true, true);
		assertSame(chapter, back(a));
		assertSame(one, back(chapter));
		assertSame(root, back(one));
	}

	@Test
	public void test4Paging() throws Exception {
		List one = (List) select(root, 1);
		List first = (List) select(one, 0);
		Command next = (Command) field("crf.Article", "cNext"), prev = (Command) field("crf.Article", "cPrev");
		// Index 15 of chapter one is article 16, its last, so the next command crosses into
		// chapter two.
		Displayable a = select(first, 15);
		assertArticle(a, "Статья 16", "Текст статьи 16.", true, true);
		assertArticle(a = act(next, a), "Статья 17", "Текст статьи 17.", true, true);
		assertArticle(act(prev, a), "Статья 16", "Текст статьи 16.", true, true);
		// After paging from article 16 to article 17, Back leads to chapter two's list, not to the
		// list the paging started from.
		List second = (List) back(act(next, display.getCurrent()));
		assertEquals("2. Права и свободы человека и гражданина", second.getTitle());
		// Paging back from chapter two's first article lands on article 16, whose Back goes to
		// chapter one.
		a = act(prev, select(second, 0));
		assertSame(first, back(a));

		// Article 1 has no previous page, and article 137 (chapter 9, index 3) has no next page;
		// back twice returns to the section list.
		assertArticle(a = select(first, 0), "Статья 1", "Текст статьи 1.", false, true);
		back(back(a));
		assertArticle(a = select((List) select(one, 8), 3), "Статья 137", "Текст статьи 137.", true, false);
		back(back(a));
		assertSame(root, back(one));
	}

	@Test
	public void test5SectionTwo() throws Exception {
		Displayable a = select(root, 2);
		assertArticle(a, "Раздел 2: Заключительные и переходные положения", "Текст раздела второго.", false, false);
		assertSame(root, back(a));
	}

	@Test
	public void test6Symbols() throws Exception {
		List symbols = (List) select(root, 3);
		assertEquals(Arrays.asList("Флаг", "Герб", "Гимн"), entries(symbols));
		String[] texts = {"Текст о флаге.", "Текст о гербе.", "Текст гимна."};
		for (int i = 0; i < 3; i++) {
			Form a = (Form) select(symbols, i);
			assertArticle(a, symbols.getString(i), texts[i], false, false);
			// The first two symbols show an ImageItem before the text; the third shows only text.
			assertEquals(i < 2 ? 2 : 1, a.size());
			if (i < 2) assertNotNull(((ImageItem) a.get(0)).getImage());
			assertSame(symbols, back(a));
		}
		assertSame(root, back(symbols));
	}

	@Test
	public void test7About() throws Exception {
		Form about = (Form) act((Command) field("crf.Manager", "cAbout"), root);
		assertEquals("О программе", about.getTitle());
		StringBuilder text = new StringBuilder();
		StringItem link = null;
		// Every item is read as a StringItem and its texts are joined in order.
		for (int i = 0; i < about.size(); i++) {
			StringItem item = (StringItem) about.get(i);
			text.append(item.getText());
			if ("Сайт разработчика".equals(item.getText())) link = item;
		}
		assertEquals(" v.2.0\n©2011, ExampleDev\nОсновной закон страны теперь всегда под рукой! "
				+ "Преамбула, 137 статей, заключительные и переходные приложения, и символика РФ.\n"
				+ "Сайт разработчика\nWebMoney:\nR 000 000 000 000", text.toString());
		ItemCommandListener l = (ItemCommandListener) call(link, Item.class, "getItemCommandListener");
		l.commandAction((Command) field("help.About", "open"), link);
		// Waits up to 5 seconds for the emulator to report the request to open the link.
		for (int i = 0; i < 100 && messages.isEmpty(); i++) Thread.sleep(50);
		assertTrue(messages.toString().endsWith("http://devsite.example]"));
		assertSame(root, back(about));
	}

	@Test
	public void test8MissingResourceGivesEmptyText() throws Exception {
		// Asking for a resource that does not exist yields an empty string rather than an
		// exception.
		assertEquals("", program("crf.Manager").getMethod("getResource", String.class).invoke(null, "s138"));
	}

	@Test
	public void test8SecondStartBuildsNoSecondManager() throws Exception {
		Object m = field("crf.Manager", "instance");
		// A pause followed by a new start, as on resume; the sleep gives startApp time to run
		// before the checks.
		MIDletBridge.getMIDletAccess(midlet).pauseApp();
		MIDletBridge.getMIDletAccess(midlet).startApp();
		Thread.sleep(300);
		// The same Manager instance and root screen must survive the restart.
		assertSame(m, field("crf.Manager", "instance"));
		assertSame(root, display.getCurrent());
	}

	@Test
	public void test9Exit() throws Exception {
		((CommandListener) field("crf.Manager", "instance")).commandAction((Command) field("crf.Manager", "cExit"), root);
		// Polls up to 5 seconds until the bridge no longer reports this MIDlet as current.
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) Thread.sleep(50);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
