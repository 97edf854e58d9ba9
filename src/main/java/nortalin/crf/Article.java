package nortalin.crf;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

/**
 * Форма для вывода статей
 */
public class Article extends Form {
	
	/**
	 * Переход к след. статье
	 */
	public static final Command cNext = new Command("Следующая", Command.ITEM, 1);
	
	/**
	 * Переход к пред. статье
	 */
	public static final Command cPrev = new Command("Предыдущая", Command.ITEM, 2);
	
	/**
	 * Дисплей-предок, к которому возвращает команда Назад
	 */
	public Displayable parent;

	/**
	 * The image is optional. prev and next only decide whether the Previous and Next commands
	 * appear, and parent is the screen that Back returns to.
	 */
	public Article(String header, String body, Image image, boolean prev, boolean next, Displayable parent) {
		super(null);
		
		this.parent = parent;
		
		if(image != null) {
			append(new ImageItem(null, image, ImageItem.LAYOUT_CENTER, null));
		}
		append(new StringItem(header + '\n', body));
		
		addCommand(Manager.cBack);
		if(next) addCommand(cNext);
		if(prev) addCommand(cPrev);
		
		// All commands go to Manager.instance, so it must be set before any Article is built.
		setCommandListener(Manager.instance);
	}
	
	public Article(String header, String body, Displayable parent) {
		this(header, body, null, false, false, parent);
	}
}
