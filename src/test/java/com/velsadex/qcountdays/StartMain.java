/*
 * Launches the program through StartTest's start path against a local AppServer, then prints a
 * text report of the main screen. The report has the title, then either the empty view's text or
 * the top card's drawn texts followed by one line per list row. The process singletons are cleared
 * before the server starts and slib.server is set, so the program's first requests go to that
 * server. The finally block stops the server and clears the property whatever the start does.
 */
package com.velsadex.qcountdays;

import android.view.View;
import android.widget.TextView;

import com.velsadex.stubserver.AppServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the program under Robolectric, with the app-server stand-in running and slib.server
 * pointing at it, and prints what the main screen shows. Not a test (the normal test run skips
 * it); run it with: mvn -B -q test -Dtest=StartMain -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartMain {
    @Test
    public void run() throws Exception {
        // Clears the singletons first, so nothing cached earlier in the same JVM keeps an old
        // server address or database.
        StartTest.newProcess();
        // Port 0 lets the server take a free port, which url() then reports.
        AppServer.start(0);
        System.setProperty("slib.server", AppServer.url());
        try {
            MainActivity main = StartTest.start().get();
            // The header counts the core/ckn requests the server recorded, i.e. how many check-ins
            // the start sent.
            StringBuilder out = new StringBuilder("\n== " + main.getString(R.string.app_name)
                    + ": main screen (app server " + AppServer.url() + ", "
                    + AppServer.requests("core/ckn").size() + " check-in) ==\n");
            out.append("title: ").append(text(main.getWindow().getDecorView(), R.id.tv_main_title)).append('\n');
            TextView empty = main.findViewById(R.id.tv_main_empty);
            // A visible empty view means no records, so there is no card or list to report.
            if (empty.getVisibility() == View.VISIBLE) {
                out.append("empty view: ").append(empty.getText()).append('\n');
            } else {
                out.append("top card: ").append(String.join(" ", StartTest.cardTexts(main.findViewById(R.id.ibv_main_detail)))).append('\n');
                RecordListView list = main.findViewById(R.id.slv_main_list);
                for (int i = 0; i < list.getChildCount(); i++) {
                    View row = list.getChildAt(i);
                    // Children without a title view are skipped, so only record rows are printed.
                    if (row.findViewById(R.id.item_tv_title) == null) continue;
                    out.append("record: ").append(text(row, R.id.item_tv_title))
                            .append(" | ").append(text(row, R.id.item_tv_date)).append(" |");
                    // Hidden day or unit views come back from text as "" and are left out, so each
                    // row prints only the parts it shows.
                    for (int id : new int[]{R.id.item_tv_days1, R.id.item_tv_u1, R.id.item_tv_days2,
                            R.id.item_tv_u2, R.id.item_tv_days3, R.id.item_tv_unit}) {
                        String t = text(row, id);
                        if (!t.isEmpty()) out.append(' ').append(t);
                    }
                    out.append('\n');
                }
            }
            System.out.println(out);
        } finally {
            AppServer.stop();
            System.clearProperty("slib.server");
        }
    }

    /** The text of a visible TextView, "" otherwise. */
    private static String text(View parent, int id) {
        // A missing id also yields "", since a null view fails the instanceof test.
        View v = parent.findViewById(id);
        return v instanceof TextView && v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "";
    }
}
