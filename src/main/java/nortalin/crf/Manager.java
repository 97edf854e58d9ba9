/*
 * Drives the whole application. The constructor shows a splash with a progress gauge and starts a
 * Loader thread. The Loader reads every text resource, builds the root list, section one, the nine
 * chapter lists, the symbol screens and the fixed Article screens, wires their commands, then
 * shows the root list. The one shared instance handles commands from every screen and routes them
 * by comparing the source Displayable to the stored screens. The static fields curChapter and
 * curArt carry navigation state between calls. Manager.midlet must be set before construction,
 * because the Display depends on it.
 */
package nortalin.crf;

import nortalin.help.About;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Главный дирижер всего этого безобразия.<br>
 * В одиночку разгребает весь бардак вокруг. 
 */
public class Manager implements CommandListener {
	public static final int ART_COUNT = 137;
	public static final int CHAPTER_COUNT = 9;
	/**
	 * Entry k-1 is the first article of chapter k, and chapter k ends one before entry k; for
	 * example, chapter 1 covers articles 1 to 16, and the last chapter ends at ART_COUNT.
	 */
	public static final int[] CHAPTER_BEGIN = {1, 17, 65, 80, 94, 110, 118, 130, 134};
	public static final String SPLASH_TEXT = "Издание 2009г.\n© ExampleDev\nЗагрузка...";
	public static final String ENCODING = "UTF-8";
	public static final String[] SECTIONS = {"Преамбула", "Раздел первый", "Раздел второй", "Символика РФ"};
	public static final String[] SYMBOLS = {"Флаг", "Герб", "Гимн"};
	public static final Command cExit = new Command("Выход", Command.EXIT, 0),
							    cBack = new Command("Назад", Command.BACK, 0),
							    cAbout = new Command("О программе", Command.HELP, 0);
	public static Manager instance;
	public static CRFMain midlet;
	private static Display disp;
	/**
	 * Index 0 holds the preamble text and indices 1 to ART_COUNT hold the numbered articles, hence
	 * the +1.
	 */
	private static String[] articles = new String[ART_COUNT+1];
	private static Alert splash = new Alert("Конституция РФ", SPLASH_TEXT, null, null);
	private static List root = new List("Конституция РФ", List.IMPLICIT, SECTIONS, null);
	private static List sectionOne = new List("Раздел первый", List.IMPLICIT);
	private static List sectionThree = new List("Символика РФ", List.IMPLICIT, SYMBOLS, null);
	private static List[] chapters = new List[CHAPTER_COUNT];
	private static Article article, sectionTwo;
	private static Article[] symbols = new Article[SYMBOLS.length];
	/**
	 * curChapter is 1-based, with 0 meaning no chapter as for the preamble; curArt is the absolute
	 * number of the last opened article, and both persist for Next and Prev.
	 */
	private static int curChapter, curArt;
	
	/**
	 * The constructor starts this thread, so the splash and its Exit stay live while loading runs.
	 */
	static class Loader extends Thread {
		Gauge g;
		
		public Loader(Gauge gauge) {
			g = gauge;
		}

		public void run() {
			disp = Display.getDisplay(midlet);
			String txtChapterNo;
			int j, lim;
			List cur;
	
			// creating sectionOne records and chapters' lists
			for(int i = 1; i <= CHAPTER_COUNT; i++) {
				txtChapterNo = Integer.toString(i);
				sectionOne.append(txtChapterNo + ". " + getResource("g" + txtChapterNo), null);
				
				cur = new List(sectionOne.getString(i-1), List.IMPLICIT);
				
				j = CHAPTER_BEGIN[i-1];
				// lim is exclusive: for the last chapter it is 138, so the list ends at article
				// 137; otherwise it is the next chapter's first article.
				lim = i == CHAPTER_COUNT ? ART_COUNT + 1 : CHAPTER_BEGIN[i];
				for(; j < lim; j++) {
					cur.append("Статья " + Integer.toString(j), null);
				}
				
				chapters[i-1] = cur;
				// Progress counts chapters first and then continues with articles, reaching 9 +
				// 137 = 146 after the last read.
				g.setValue(i);
			}
		
			// loading articles
			for(int i = 0; i <= ART_COUNT; i++) {
				// Resource s0 fills index 0, which openArticle shows as the preamble.
				articles[i] = getResource("s"+Integer.toString(i));
				g.setValue(CHAPTER_COUNT + i);
			}
			
			// creating sectionTwo
			sectionTwo = new Article("Раздел 2: Заключительные и переходные положения", getResource("r2"), root);
			
			//creating symbols
			Image flagImage = null, gerbImage = null;
			// A failure on the first image also skips the second; a null image makes Article leave
			// the picture out.
			try {
				flagImage = Image.createImage("/flag.png");
				gerbImage = Image.createImage("/gerb.png");
			} catch(Exception e) {
			}
			symbols[0] = new Article("Флаг", getResource("flag"), flagImage, false, false, sectionThree);
			symbols[1] = new Article("Герб", getResource("gerb"), gerbImage, false, false, sectionThree);
			symbols[2] = new Article("Гимн", getResource("gimn"), sectionThree);
			
			// all set, setup command listeners...
			root.addCommand(cExit);
			root.addCommand(cAbout);
			root.setCommandListener(instance);
			setupCommands(sectionOne);
			setupCommands(sectionThree);
			
			for(int i = 0; i < CHAPTER_COUNT; i++) {
				setupCommands(chapters[i]);
			}
			
			// About is filled here, after disp is set, because About.show relies on that Display.
			About.load(disp);
			
			// that's all, folks!
			
			showRoot();
			
			// Cleaner asks for garbage collection every 30 seconds for as long as the program
			// runs.
			new Cleaner().start();
		}
	}
	
	static class Cleaner extends Thread {
		public void run() {
			while(isAlive()) {
				System.gc();
				try {
					sleep(30000);
				} catch(Exception e) {
				}
			}
		}
	}
	
	public Manager() {
		disp = Display.getDisplay(midlet);
		Gauge g = new Gauge(null, false, 156, 0);
		try {
			splash.setIndicator(g);
		} catch(IllegalArgumentException e) {
			// Some hosts refuse every Gauge here; the splash then shows without it.
		}
		splash.setTimeout(Alert.FOREVER);
		splash.addCommand(cExit);
		splash.setCommandListener(this);
		disp.setCurrent(splash);
		
		// instance is set before loading because Article and setupCommands register it as the listener.
		instance = this;
		
		new Loader(g).start();
	}
	
	private static void showRoot() {
		disp.setCurrent(root);
	}
	
	/**
	 * Показать статью
	 * @param curArt обычный номер статьи, либо её номер в главе
	 */
	public static void openArticle(int curArt, int curChapter) {
		openArticle(curArt, curChapter, true);
	}
	
	/**
	 * Показать статью
	 * @param curArt номер статьи
	 * @param relative true, если curArt - номер статьи в главе
	 */
	public static void openArticle(int curArt, int curChapter, boolean relative) {
		int mCurArt = curArt;
		// A relative number is an index in the chapter list, so chapter 2, index 3 gives 17 + 3 =
		// 20; chapter 0 leaves the number as given.
		if (relative && curChapter != 0) mCurArt += CHAPTER_BEGIN[curChapter - 1];
		boolean prev, next;
		// Article 0 is the preamble and gets neither Next nor Prev; otherwise Next stops at
		// ART_COUNT and Prev stops at 1.
		if(mCurArt == 0) {
			prev = next = false;
		} else {
			next = (mCurArt < ART_COUNT);
			prev = (mCurArt > 1);
		}
		// Back leads to root for chapter 0 and to the current chapter list otherwise; a new
		// Article replaces the previous one on each visit.
		article = new Article(mCurArt == 0 ? "Преамбула" : "Статья " + Integer.toString(mCurArt),
							  articles[mCurArt], null, prev, next, (curChapter == 0 ? root : chapters[curChapter-1]));
		Manager.curArt = mCurArt;
		disp.setCurrent(article);
	}
	
	public void commandAction(Command c, Displayable d) {
		if(c == cExit) {
			midlet.notifyDestroyed();
			return;
		}
		
		if(d == root) {
			if(c == cAbout) {
				About.show(root);
			} else {
				// The cases follow the order of SECTIONS.
				switch(root.getSelectedIndex()) {
				case 0: openArticle(0, 0); break;
				case 1: disp.setCurrent(sectionOne); break;
				case 2: disp.setCurrent(sectionTwo); break;
				case 3: disp.setCurrent(sectionThree); break;
				}
			}
		} else if(d instanceof Article) {
			if(c == cBack) {
				disp.setCurrent(((Article) d).parent);
			} else if(c == Article.cNext) {
				// When the open article is the last of its chapter, curChapter moves on, so Back
				// and later steps use the next chapter; for example, 16 in chapter 1 matches
				// CHAPTER_BEGIN[1] - 1. The bound check keeps the index inside CHAPTER_BEGIN.
				if(curChapter < CHAPTER_COUNT && curArt == CHAPTER_BEGIN[curChapter]-1) curChapter++;
				openArticle(curArt + 1, curChapter, false);
			} else if(c == Article.cPrev) {
				// This mirrors Next: leaving 17, the first article of chapter 2, moves curChapter
				// back to 1 before opening 16.
				if(curChapter > 1 && curArt == CHAPTER_BEGIN[curChapter-1]) curChapter--;
				openArticle(curArt - 1, curChapter, false);
			}
		} else if(d == sectionOne) {
			if(c == cBack) showRoot();
			else {
				// curChapter is set here, the only way into a chapter list, so the chapter branch
				// below can rely on it.
				curChapter = sectionOne.getSelectedIndex() + 1;
				disp.setCurrent(chapters[curChapter-1]);
			}
		} else if(d == sectionThree) {
			if(c == cBack) showRoot();
			else disp.setCurrent(symbols[sectionThree.getSelectedIndex()]);
		} else { // chapters[i]...
			// Any other source is a chapter list, and its selected index is relative to the
			// chapter's first article.
			if(c == cBack) disp.setCurrent(sectionOne);
			else openArticle(chapters[curChapter-1].getSelectedIndex(), curChapter);
		}
	}
	
	/**
	 * Получить ресурс по его имени в виде строки
	 * @param name путь и имя файла без расширения
	 * @return содержимое файла
	 */
	public static String getResource(String name) {
		// The name resolves to an absolute path under /data; a missing file gives a null stream,
		// so the read throws and the catch returns an empty string.
		InputStream is = name.getClass().getResourceAsStream("/data/" + name + ".txt");
		try {
			// available() may give less than the whole file, so read until the end.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for(int n; (n = is.read(buffer)) != -1; ) out.write(buffer, 0, n);
			is.close();
			return new String(out.toByteArray(), ENCODING);
		} catch(Exception e) {
			e.printStackTrace();
			return "";
		}
	}
	
	/**
	 * Добавить только команду Назад и назначить себя обработчиком
	 */
	private static void setupCommands(List l) {
		l.addCommand(cBack);
		l.setCommandListener(instance);
	}
}
