/*
 * Opens InspectionItemActivity on one section with four unanswered questions, one for each entry
 * in types, and checks the editor each row opens and what it stores. The first row's number opens
 * a date picker and the second row's edit button opens a time picker; OK on either saves the
 * answer as DateType R. The third and fourth edit buttons start AddSignature and, once location
 * permission is granted, InspectionLocationActivity, each with the question in the BEHAVIOUR
 * extra. The info buttons show the question's extended description, or the no-info text.
 */
package app.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import app.eldanex.DbManager;
import app.eldanex.Eldanex;
import app.eldanex.Eldanex2;
import app.eldanex.EldanexFilter;
import bradator.android.R;
import bradator.android.activities.AddSignature;
import bradator.android.activities.InspectionItemActivity;
import bradator.android.activities.InspectionLocationActivity;
import bradator.android.fragments.InformationDialogFragment;

/** Answers inline in a section screen: date and time pickers, signature and location editors, help text. */
@RunWith(RobolectricTestRunner.class)
public class QuestionEditorsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickersAndEditorsAnswerTheQuestions() {
        // The database is opened inside the test, before anything is stored or the activity
        // starts.
        DbManager.init(app);
        DbManager db = DbManager.getInstance();
        Eldanex2 inspection = new Eldanex2();
        inspection.setEldanexId("E1");
        db.insertEldanex(inspection);
        EldanexFilter section = new EldanexFilter();
        section.setItemId("S1");
        section.setEldanexId("E1");
        db.insertInspectionItem(section);
        ArrayList<EldanexFilter> sections = new ArrayList<>();
        sections.add(section);
        // The inspection carries its section list through setRoutes as well as in the stored rows;
        // both the inspection and the section reach the screen as intent extras.
        inspection.setRoutes(sections);
        String[] types = {"8", "9", "12", "13"};
        for (int i = 0; i < types.length; i++) {
            Eldanex q = new Eldanex();
            q.setUuid("Q" + i);
            q.setSectionId("S1");
            q.setType(types[i]);
            q.setDateType(Eldanex.DateType.B);
            // Only the first question gets help text, so the info checks at the end cover both the
            // text case and the empty case.
            q.setExtendedDesc(i == 0 ? "Day of the last drill" : "");
            db.insertBehaviour(q);
        }
        Intent intent = new Intent(app, InspectionItemActivity.class);
        intent.putExtra("SELECTED_ITEM", section);
        intent.putExtra("ELDANEX", inspection);
        InspectionItemActivity screen = Robolectric.buildActivity(InspectionItemActivity.class, intent).setup().get();
        idle();
        RecyclerView list = screen.itemList;

        // date: the picker's OK hands the chosen day to onDateSet, which saves it
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvw_number).performClick();
        idle();
        DatePickerDialog date = (DatePickerDialog) screen.getFragmentManager().findFragmentByTag("dialog");
        // Calendar.MONTH is zero-based, and the month passed here comes back as the same number,
        // 2, in the assertion below.
        date.onDayOfMonthSelected(2026, 2, 14);
        date.getDialog().findViewById(R.id.ok).performClick();
        idle();
        Eldanex stored = db.listBehaviours(screen, "S1").get(0);
        assertEquals(Eldanex.DateType.R, stored.getDateType());
        assertEquals(2026, stored.getDate().get(java.util.Calendar.YEAR));
        assertEquals(2, stored.getDate().get(java.util.Calendar.MONTH));
        assertEquals(14, stored.getDate().get(java.util.Calendar.DAY_OF_MONTH));

        // time: the same through onTimeSet
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btn_edit).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) screen.getFragmentManager().findFragmentByTag("dialog");
        ((RadialPickerLayout) time.getDialog().findViewById(R.id.time_picker)).setTime(7, 45);
        time.getDialog().findViewById(R.id.ok).performClick();
        idle();
        stored = db.listBehaviours(screen, "S1").get(1);
        assertEquals(Eldanex.DateType.R, stored.getDateType());
        assertEquals(7.0, stored.getHour(), 0.0);
        assertEquals(45.0, stored.getMinute(), 0.0);
        idle();
        // After the idle the row has been rebound, and it shows the stored time as non-empty text.
        assertFalse(((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tvw_number)).getText().toString().isEmpty());

        // signature: AddSignature with the question
        list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.btn_edit).performClick();
        // Edit on the signature row starts AddSignature directly, with question Q2 as a
        // serializable extra.
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(AddSignature.class.getName(), next.getComponent().getClassName());
        assertEquals("Q2", ((Eldanex) next.getSerializableExtra("BEHAVIOUR")).getUuid());

        // location: asks for the permission first, then opens the map screen with the question
        list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.btn_edit).performClick();
        // Without the permission, the first tap only requests ACCESS_FINE_LOCATION.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // Cleared so that the activity read below can only be the one started by the second tap,
        // after the grant.
        shadowOf(screen).clearNextStartedActivities();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.btn_edit).performClick();
        next = shadowOf(screen).getNextStartedActivity();
        assertEquals(InspectionLocationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Q3", ((Eldanex) next.getSerializableExtra("BEHAVIOUR")).getUuid());

        // help text behind the row, or the "no info" text
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnInfo).performClick();
        // Executed at once so that the dialog can be found by its "dialog" tag before the next
        // assertion.
        screen.getFragmentManager().executePendingTransactions();
        InformationDialogFragment help = (InformationDialogFragment) screen.getFragmentManager().findFragmentByTag("dialog");
        assertEquals("Day of the last drill", help.getArguments().getString("messagestr"));
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btnInfo).performClick();
        screen.getFragmentManager().executePendingTransactions();
        help = (InformationDialogFragment) screen.getFragmentManager().findFragmentByTag("dialog");
        // An empty extended description falls back to the dlg_noinfo string.
        assertEquals(screen.getString(R.string.dlg_noinfo), help.getArguments().getString("messagestr"));
    }
}
