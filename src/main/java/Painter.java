import java.util.Calendar;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the centre slot of the soft-key bar: the clock, in the format of
 * RecordUtil.clockFormat (0 hidden, 1 12-hour, 2 24-hour).
 */
final class Painter {
    /** When the editor's input mode last changed; the editor shows "abc/ABC/123" while non-zero. */
    static long modeChangedAt = 0L;

    static void paint(Graphics g) {
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        if (RecordUtil.clockFormat == 1) {
            hour %= 12;
            if (hour == 0) {
                hour = 12;
            }
        }
        StringBuffer sb = new StringBuffer();
        if (hour < 10) {
            sb.append('0');
        }
        sb.append(hour).append(':');
        if (minute < 10) {
            sb.append('0');
        }
        sb.append(minute);
        String time = sb.toString();
        Font f = MenuBar.labelFont;
        int slot = f.stringWidth("88:88");
        AppUtils.fillGradient(g, MenuBar.timeX - 2, MenuBar.barY, slot + 4, MenuBar.barHeight, 625856, 3564130, 0, 0, 0);
        g.setFont(f);
        g.setColor(0xffffff);
        g.drawString(time, MenuBar.timeX + ((slot - f.stringWidth(time)) >> 1), MenuBar.barY + 2, Graphics.TOP | Graphics.LEFT);
    }
}
