/*
 * Robolectric tests that load the application's resources and check them against the static int
 * ids in R. The helper idsOf collects each R nested class's id fields by reflection, and the tests
 * use those ids in several ways: each id must resolve to a resource with a matching package, type
 * and entry name, every layout must inflate, and together the layouts must hold every view id.
 * Other tests read fixed strings, a colour, a dimension, theme attributes and the pull-to-refresh
 * styleable indices. The last test expects an id that R does not hold to be refused.
 */
package dk.dormebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Looks up each kind of resource through R's hand-kept ids in the APK that aapt builds. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    /**
     * JUnit builds a new test instance for each test, so these fields are read again from the
     * Robolectric application every time.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final Resources resources = context.getResources();

    /**
     * Keeps only static int fields, which drops int[] fields such as styleable arrays; getFields
     * returns public fields only, inherited ones included.
     */
    private static List<Field> idsOf(Class<?> type) {
        List<Field> ids = new ArrayList<>();
        for (Field field : type.getFields()) {
            if (field.getType() == int.class && Modifier.isStatic(field.getModifiers())) {
                ids.add(field);
            }
        }
        return ids;
    }

    @Test
    public void everyIdNamesAResourceOfItsTypeAndName() throws Exception {
        for (Class<?> type : R.class.getDeclaredClasses()) {
            // R.styleable holds attribute indices and int arrays rather than resource ids, so
            // looking its ints up as ids would fail.
            if (type == R.styleable.class) {
                continue;
            }
            for (Field field : idsOf(type)) {
                int id = field.getInt(null);
                assertEquals("dk.dormebex.app", resources.getResourcePackageName(id));
                assertEquals(type.getSimpleName(), resources.getResourceTypeName(id));
                // Resource entry names may contain dots, while Java fields use underscores (a
                // style Theme.FLMain is the field Theme_FLMain), so dots are mapped before
                // comparing.
                assertEquals(field.getName(), resources.getResourceEntryName(id).replace('.', '_'));
            }
        }
    }

    @Test
    public void everyLayoutInflatesAndTheLayoutsHoldEveryViewId() throws Exception {
        LayoutInflater inflater = LayoutInflater.from(context);
        Set<Integer> viewIds = new HashSet<>();
        for (Field layout : idsOf(R.layout.class)) {
            // With a null parent, no root is attached and the whole inflated tree is returned for
            // walking.
            collectIds(inflater.inflate(layout.getInt(null), null), viewIds);
        }
        for (Field id : idsOf(R.id.class)) {
            // The field name is the failure message, so a failure names the view id that no layout
            // contained.
            assertTrue(id.getName(), viewIds.contains(id.getInt(null)));
        }
    }

    private static void collectIds(View view, Set<Integer> ids) {
        // Views without an id add View.NO_ID, which does no harm because no R id is compared
        // against it.
        ids.add(view.getId());
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                collectIds(group.getChildAt(i), ids);
            }
        }
    }

    @Test
    public void stringsColoursAndTheDimensionRead() {
        assertEquals("Dormebex", resources.getString(R.string.ApplicationName));
        assertEquals("Release to refresh", resources.getString(R.string.ptrsharp_release_to_refresh));
        assertEquals(0xff333333, resources.getColor(R.color.ptrsharp_sb_header_text, null));
        // The expected value is 8dp converted at the test display's density; at density 1.0 both
        // sides are 8.0, and a delta of 0 demands exact equality.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, resources.getDisplayMetrics()),
                resources.getDimension(R.dimen.fastscroll_thumb_width), 0f);
    }

    @Test
    public void everyDrawableLoads() throws Exception {
        for (Field drawable : idsOf(R.drawable.class)) {
            assertNotNull(drawable.getName(), resources.getDrawable(drawable.getInt(null), null));
        }
    }

    @Test
    public void themesApplyOverTheFrameworkTheme() {
        // Only checks that windowBackground is set, whether by the theme itself or by a parent it
        // inherits.
        for (int theme : new int[] {R.style.Theme_FLLogin, R.style.Theme_FLMain}) {
            TypedArray values = new ContextThemeWrapper(context, theme)
                    .obtainStyledAttributes(new int[] {android.R.attr.windowBackground});
            assertTrue(values.hasValue(0));
            values.recycle();
        }
    }

    @Test
    public void pullToRefreshAttributesReadAtTheirStyleableIndices() {
        // Values are given as strings and parsed according to each attribute's format; the @
        // references resolve through the app's resources.
        AttributeSet attributes = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.pullEnabled, "false")
                .addAttribute(R.attr.snapbackDuration, "300")
                .addAttribute(R.attr.pullToRefreshText, "@string/ptrsharp_pull_to_refresh")
                .addAttribute(R.attr.headerTextColor, "@color/ptrsharp_sb_header_text")
                .build();
        TypedArray values = context.obtainStyledAttributes(attributes, R.styleable.PullToRefresharpWrapper);
        // The default is true, so reading false proves the value came from the attribute set.
        assertFalse(values.getBoolean(R.styleable.PullToRefresharpWrapper_pullEnabled, true));
        assertEquals(300, values.getInt(R.styleable.PullToRefresharpWrapper_snapbackDuration, 0));
        assertEquals("Pull to refresh", values.getString(R.styleable.PullToRefresharpWrapper_pullToRefreshText));
        assertEquals(0xff333333, values.getColor(R.styleable.PullToRefresharpWrapper_headerTextColor, 0));
        // refreshingText was left out of the set, and no style or theme is passed, so it should
        // have no value.
        assertFalse(values.hasValue(R.styleable.PullToRefresharpWrapper_refreshingText));
        values.recycle();
    }

    @Test
    public void anIdThatRDoesNotHoldIsRefused() {
        // Adding one to a valid string id gives the next entry id of the same type; the test
        // relies on that id being unassigned, so the lookup throws.
        assertThrows(Resources.NotFoundException.class, () -> resources.getString(R.string.ptrsharp_refreshing + 1));
    }
}
