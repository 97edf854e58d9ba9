package nortalin.crf;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * Алгоритм: <br>
 * Есть корень.<br>
 * Из_Корня(
 *  1. Преамбула
 *  2. Раздел 1 -&gt; Раздел 1
 *  3. Раздел 2 -&gt; Завершение конституции
 *  4. Символика РФ -&gt; Символика РФ
 * )<br>
 * Из_Раздела1(
 *  1. Глава 1 -&gt; Глава 1
 *  2. ...
 *  3. Глава 9 -&gt; Глава 9
 * )<br>
 * Из_Главы(# statya
 * )<br>
 * Из_Завершения(Корень)<br>
 * Из_Символики_РФ(Корень)<br>
 *
 */
public class CRFMain extends MIDlet {
	
	/**
	 * Guards against building a second Manager when startApp runs again after a pause.
	 */
	boolean started;
	
	public CRFMain() {
	}
	
	public void startApp() {
		try {
			if(!started) {
				started = true;
				// This must come before new Manager, because its constructor gets the Display from
				// this MIDlet.
				Manager.midlet = this;
				new Manager();
			}
		} catch(Throwable e) {
			// A failure while setting up the splash is shown as plain text in its place.
			Form f = new Form(null);
			f.append("a "+e.toString());
			Display.getDisplay(this).setCurrent(f);
		}
	}
	
	public void pauseApp() {
	}
	
	public void destroyApp(boolean unconditional) {
	}
	

}
