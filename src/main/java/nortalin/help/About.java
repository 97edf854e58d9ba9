/*
 * Builds and shows a static help form with the version, developer, description, hyperlink items
 * and a closing text. load must be called once with the Display before show, which remembers the
 * screen to return to. One shared instance listens both to the form's commands and to the link
 * items' default command, which opens the matching address through the platform.
 */
package nortalin.help;

import nortalin.crf.Manager;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

public class About implements CommandListener, ItemCommandListener {
	private static Display disp;
	private static Displayable prev;
	/**
	 * One listener object serves the form and every link item.
	 */
	private static final About instance = new About();
	private static final Form form = new Form("О программе");
	private static final String developer = "©2011, ExampleDev",
	      description = "Основной закон страны теперь всегда под рукой! " +
	      		"Преамбула, 137 статей, заключительные и переходные приложения, " +
	      		"и символика РФ.",
	      donate = "WebMoney:\nR 000 000 000 000";
	
	// StringItem-based hyperlink
	private static final StringItem[] links = {
		new StringItem(null, "Сайт разработчика", StringItem.HYPERLINK),
	};
	/**
	 * This array is parallel to links: links[j] opens urls[j], so both need the same order and length.
	 */
	private static final String[] urls = {
		"http://devsite.example"
	};
	public static final Command open = new Command("Открыть", Command.ITEM, 0),
							    cDummy = new Command("", Command.SCREEN, 0);
	
	public static void load(Display d) {
		disp = d;
		form.addCommand(Manager.cBack);
		form.setCommandListener(instance);
		
		// Release-Date is read from the application properties; when it is absent, the header
		// shows the version only.
		String releaseDate = Manager.midlet.getAppProperty("Release-Date");
		
		StringItem header = new StringItem("Конституция РФ", " v.2.0" + (releaseDate == null ? "" : " от " + releaseDate) + "\n");
		header.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		header.setDefaultCommand(cDummy);
		form.append(header);
		form.append(developer + "\n");
		form.append(description + "\n");
		
		for(int i = 0; i < links.length; i++) {
			links[i].setItemCommandListener(instance);
			// Each link gets open as its default command, so selecting it reaches the item handler
			// below.
			links[i].setDefaultCommand(open);
			links[i].setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM));
			form.append(links[i]);
			form.append("\n");
		}
		
		form.append(donate);
	}
	
	public static void show(Displayable prev) {
		About.prev = prev;
		disp.setCurrent(form);
	}
	
	/**
	 * Back is the only command added to the form, so any command returns to the screen given to
	 * show.
	 */
	public void commandAction(Command c, Displayable d) {
		disp.setCurrent(prev);
	}

	public void commandAction(Command c, Item i) {
		// Items are matched by identity to find the index into urls.
		for (int j = 0; j < links.length; j++) {
			if (i == links[j])
				openURL(urls[j]);
		}
	}
	
	private static void openURL(String url) {
		try {
			// platformRequest can throw when the platform cannot handle the address; any exception
			// is ignored and the form stays on screen.
			Manager.midlet.platformRequest(url);
		} catch (Exception e) {
		}
	}
}
