package com.welleto.market.util;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welleto.market.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {
	Activity a;

	@Before
	public void setUp() {
		a = Robolectric.buildActivity(Activity.class).setup().get();
	}

	View[] show(AbsListView list, ListAdapter adapter) {
		a.setContentView(list);
		list.setAdapter(adapter);
		ShadowLooper.idleMainLooper();
		View[] rows = new View[list.getChildCount()];
		for (int i = 0; i < rows.length; i++) rows[i] = list.getChildAt(i);
		return rows;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	CategoryGroup group(String... names) {
		CategoryGroup g = new CategoryGroup();
		g.items = new ArrayList();
		for (String n : names) {
			CategoryItem c = new CategoryItem();
			c.name = n;
			g.items.add(c);
		}
		return g;
	}

	@Test
	public void gridAlternatesTwoGroups() {
		GridView grid = new GridView(a);
		grid.setNumColumns(2);
		// the first group's size sets the count: the second group's missing third cell stays empty
		View[] cells = show(grid, new CategoryGridAdapter(a, Arrays.asList(group("a0", "a1", "a2"), group("b0", "b1"))));
		String names = "";
		for (View c : cells) names += text(c, R.id.category_name) + ",";
		assertEquals("a0,b0,a1,b1,a2,,", names);
		assertNotNull(((android.widget.ImageView) cells[0].findViewById(R.id.category_icon)).getDrawable());
	}

	@Test
	public void hotSearchRanksAndBadges() {
		List items = new ArrayList();
		for (int i = 0; i < 11; i++) {
			HotSearchItem h = new HotSearchItem();
			h.keyword = "k" + i;
			items.add(h);
		}
		HotSearchAdapter adapter = new HotSearchAdapter(a, items);
		View[] rows = show(new ListView(a), adapter);
		assertEquals("k0", text(rows[0], R.id.search_hot_key));
		int green = 0xFF2E7D32;
		for (int i = 0; i < 4; i++) {
			assertEquals(i < 3 ? green : 0xFF757575, ((GradientDrawable) rows[i].findViewById(R.id.rank).getBackground()).getColor().getDefaultColor());
			assertEquals(i < 3 ? View.VISIBLE : View.GONE, rows[i].findViewById(R.id.search_hot_tip).getVisibility());
		}
		assertEquals("01", text(rows[0], R.id.rank));
		assertEquals("09", text(adapter.getView(8, null, null), R.id.rank));
		assertEquals("11", text(adapter.getView(10, null, null), R.id.rank));
	}
}
