/*
 * Robolectric tests that drive FindingDetailFragment pages through a FindingsPagerAdapter inside a
 * ViewPager, with a bare FragmentActivity as host. Each test seeds question rows of section S1
 * with question(), builds the pager with pages(), edits the visible page's views, and then either
 * moves to another page or asks the page whether it may be left. Results are read back from the
 * DbManager singleton, which @Before initialises for every test. The main looper must be idled
 * after each page change, so that fragment creation and the save of the page being left actually
 * run before the assertions.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import app.adapter.FindingsPagerAdapter;
import app.eldanex.DbManager;
import app.eldanex.Eldanex;
import bradator.android.R;
import listeners.FindingListener;

/** Finding pages: paging through a section's findings saves each edited page; bad numbers keep the page. */
@RunWith(RobolectricTestRunner.class)
public class FindingDetailFragmentTest {

    /** Hosts the pager as FindingDetailActivity does. */
    public static class Host extends FragmentActivity implements FindingListener {
        /**
         * Finding callbacks are ignored, because the tests read every result from the database
         * instead.
         */
        @Override
        public void setFinding(Eldanex finding) {
        }
    }

    @Before
    public void openDatabase() {
        // This must run before question() calls DbManager.getInstance(), because each test inserts
        // its own rows.
        DbManager.init(RuntimeEnvironment.getApplication());
    }

    /**
     * Inserts a question into section S1 in answer state B, the state the last test expects to
     * survive when a page is left unanswered.
     */
    private static Eldanex question(String id, String type, String text) {
        Eldanex q = new Eldanex();
        q.setUuid(id);
        q.setSectionId("S1");
        q.setType(type);
        q.setQuestionText(text);
        q.setDateType(Eldanex.DateType.B);
        DbManager.getInstance().insertBehaviour(q);
        return q;
    }

    /**
     * Runs the tasks posted to the main looper, such as fragment creation and the work posted when
     * the page changes.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pages through the findings as FindingDetailActivity's pager does. */
    private static ViewPager pages(Eldanex... findings) {
        // The host is taken through setup(), so it is resumed before the pager and its fragments
        // are attached.
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        ViewPager pager = new ViewPager(host);
        // Fragments are added into a container that needs an id, and a generated id cannot clash
        // with the layout ids.
        pager.setId(View.generateViewId());
        host.setContentView(pager);
        pager.setAdapter(new FindingsPagerAdapter(host.getSupportFragmentManager(), new ArrayList<>(Arrays.asList(findings)), true, false));
        // Idling here makes the first page's fragment and its views exist before any test reads
        // them.
        idle();
        return pager;
    }

    @Test
    public void pagingSavesTheEditedFindingAndBadNumbersKeepThePage() {
        // Type "5" is a two-number question: the hour holds the first number and the minute the
        // second, as the assertions on 2.5 and 7.5 below show.
        Eldanex numbers = question("Q2", "5", "Pressure before/after");
        numbers.setDay(1); // the first value must be greater than the second
        numbers.setHour(2.5);
        numbers.setMinute(1);
        numbers.setDateType(Eldanex.DateType.R);
        DbManager.getInstance().updateBehaviour(numbers);
        // Q1 is page 0 and the number question is page 1.
        ViewPager pager = pages(question("Q1", "1", "Door"), numbers);
        Host host = (Host) pager.getContext();
        FindingsPagerAdapter adapter = (FindingsPagerAdapter) pager.getAdapter();
        // Page titles take the form "position/total", so two findings give "1/2" and "2/2".
        assertEquals("1/2", adapter.getPageTitle(0).toString());
        assertEquals("2/2", adapter.getPageTitle(1).toString());

        View page = adapter.getCurrentFragment().getView();
        ((EditText) page.findViewById(R.id.etx_desc)).setText("Door closes by itself");
        ((EditText) page.findViewById(R.id.etx_comments)).setText("hinge worn");
        ((RadioButton) page.findViewById(R.id.rbn_fail)).performClick();
        ((Spinner) page.findViewById(R.id.etx_priority)).setSelection(2);
        // Moving to page 1 is the step that stores the edits made on page 0.
        pager.setCurrentItem(1);
        idle();

        // The test relies on listBehaviours returning Q1 at index 0 and Q2 at index 1.
        Eldanex saved = DbManager.getInstance().listBehaviours(host, "S1").get(0);
        assertEquals("Door closes by itself", saved.getQuestionText());
        assertEquals("hinge worn", saved.getComments());
        // The fail radio button is stored as DateType F, and spinner position 2 is stored as
        // priority "2".
        assertEquals(Eldanex.DateType.F, saved.getDateType());
        assertEquals("2", saved.getPriority());

        FindingDetailFragment second = (FindingDetailFragment) adapter.getCurrentFragment();
        EditText first = second.getView().findViewById(R.id.edt_num1);
        assertEquals("2.5", first.getText().toString());
        // 2.5 > 1 meets the rule, so the page may be left and the stored hour stays 2.5.
        assertTrue(second.canLeavePage());
        assertEquals(2.5, DbManager.getInstance().listBehaviours(host, "S1").get(1).getHour(), 0.0);

        // 0.5 is not greater than 1, so the check refuses to leave the page and shows the
        // Invalid_values toast.
        first.setText("0.5");
        assertFalse(second.canLeavePage());
        assertEquals(host.getString(R.string.Invalid_values), ShadowToast.getTextOfLatestToast());
        first.setText("7.5");
        assertTrue(second.canLeavePage());
        // The database is read only after a passing canLeavePage, so that check is what wrote 7.5,
        // while the second number stays at 1.0.
        saved = DbManager.getInstance().listBehaviours(host, "S1").get(1);
        assertEquals(7.5, saved.getHour(), 0.0);
        assertEquals(1.0, saved.getMinute(), 0.0);
    }

    @Test
    public void ruleTwoErrorNamesTheComparisonThatIsRequired() {
        Eldanex numbers = question("Q3", "5", "Flow in/out");
        // The edited field carries the error, and the bound it names is the other field's value
        // formatted as a double.
        numbers.setDay(2); // the first value must be at least the second
        DbManager.getInstance().updateBehaviour(numbers);
        View page = ((FindingsPagerAdapter) pages(numbers).getAdapter()).getCurrentFragment().getView();
        EditText first = page.findViewById(R.id.edt_num1);
        EditText second = page.findViewById(R.id.edt_num2);
        second.setText("12");
        // 10 < 12 breaks "first >= second", so the first field gets "Must be >= 12.0".
        first.setText("10");
        assertEquals("Must be >= 12.0", first.getError().toString());
        // With the first field at 10, a second value of 11 is too large, so the second field gets
        // "Must be <= 10.0".
        second.setText("11");
        assertEquals("Must be <= 10.0", second.getError().toString());
    }

    @Test
    public void incompleteNumberAndEmptyOptionListLeaveThePageUnanswered() {
        // The pages are the number question Q4, the list question Q5 of type "10", and the door
        // question Q6.
        ViewPager pager = pages(question("Q4", "5", "Flow in/out"), question("Q5", "10", "Pick one"), question("Q6", "1", "Door"));
        FindingsPagerAdapter adapter = (FindingsPagerAdapter) pager.getAdapter();
        ((EditText) adapter.getCurrentFragment().getView().findViewById(R.id.edt_num1)).setText("-"); // a negative number being typed
        // Page 0 is left while its first number is only "-".
        pager.setCurrentItem(1);
        idle();
        pager.setCurrentItem(2); // leaves the list finding whose option list is empty
        idle();
        // Index 1 is Q5, which is still in state B after its page has been left.
        assertEquals(Eldanex.DateType.B, DbManager.getInstance().listBehaviours((Host) pager.getContext(), "S1").get(1).getDateType());
    }
}
