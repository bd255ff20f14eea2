/*
 * Keeps, for the activity's life, the state that the grid tab and the gallery share through plain
 * getters and setters, and handles Back between them. Fragments report the shown tab page's tag
 * and the gallery position through the two onFragmentInteraction callbacks. onBackPressed uses
 * both to refresh that page and to scroll the grid to where the gallery stopped.
 */
package com.renrevia.hairstyles;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import java.util.ArrayList;

/**
 * Hosts MainFragment and keeps the state that the design grid and the swipe gallery share: the
 * loaded items, the next page, the seed and the chosen filters.
 */
public class MainActivity extends AppCompatActivity
        implements MainFragment.OnFragmentInteractionListener, ItemPagerFragment.OnFragmentInteractionListener {

    private static final String FRAGMENT_PAGER = "FRAGMENT_PAGER";

    /**
     * getItemList hands out this very list, so both fragments read and change one list; within
     * this class it is only ever appended to.
     */
    private final ArrayList<GridItem> itemList = new ArrayList<>();
    /**
     * The tests expect 1 once the first page of 20 has loaded, 2 after the second, and 3 once
     * page=3 is requested, so it holds the number of the next page to ask for.
     */
    private int previousPage = 0;
    /**
     * Sent as the feed's seed; the tests expect pull-to-refresh to replace it.
     */
    private int randomSeed = 1;
    /**
     * The filters hold display names such as Video or Newest; onCreate sets each to the first
     * entry of its array.
     */
    private String itemType;
    private String itemColor;
    private String itemCategory;
    private String itemSortby;
    private String itemKeyword = "";

    // The tag of the tab page now shown, and the gallery position last viewed.
    private String pageTag;
    private int pagerPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The analytics test expects these defaults to read All types, All colours, All categories
        // and Random.
        itemType = getResources().getStringArray(R.array.type)[0];
        itemColor = getResources().getStringArray(R.array.colors)[0];
        itemCategory = getResources().getStringArray(R.array.categories)[0];
        itemSortby = getResources().getStringArray(R.array.sortby)[0];
        // On recreation the fragment manager restores MainFragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment, new MainFragment()).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public void onFragmentInteraction(String tag) {
        pageTag = tag;
    }

    @Override
    public void onFragmentInteraction(int position) {
        pagerPosition = position;
    }

    /**
     * Back from the gallery or a favourite gives the tab page its toolbar again; the grid is
     * brought to the last item viewed in the gallery.
     */
    @Override
    public void onBackPressed() {
        // Both checks run before super.onBackPressed, which pops the back stack and the gallery
        // with it.
        boolean fromPager = getSupportFragmentManager().findFragmentByTag(FRAGMENT_PAGER) != null;
        boolean fromOverlay = getSupportFragmentManager().getBackStackEntryCount() > 0;
        super.onBackPressed();
        // An empty back stack means the call finished the activity, so there is no tab page to
        // restore.
        if (!fromOverlay || isFinishing()) return;
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        Fragment page = getSupportFragmentManager().findFragmentByTag(pageTag);
        // For example, after the gallery fetched a second page and stopped at item 16, the grid
        // redraws all 40 items and scrolls to item 16.
        if (page instanceof RecyclerGridFragment && fromPager) {
            ((RecyclerGridFragment) page).notifyDataSet();
            ((RecyclerGridFragment) page).setPosition(pagerPosition);
        } else if (page instanceof FavoriteGridFragment) {
            ((FavoriteGridFragment) page).notifyDataSet();
        }
    }

    /** Tells the open gallery, if any, that the item list changed. */
    public void notifyPager() {
        Fragment pager = getSupportFragmentManager().findFragmentByTag(FRAGMENT_PAGER);
        if (pager instanceof ItemPagerFragment) {
            ((ItemPagerFragment) pager).notifyDataSet();
        }
    }

    public ArrayList<GridItem> getItemList() {
        return itemList;
    }

    public void addToItemList(ArrayList<GridItem> items) {
        if (items != null) {
            itemList.addAll(items);
        }
    }

    public int getPreviousPage() {
        return previousPage;
    }

    public void setPreviousPage(int previousPage) {
        this.previousPage = previousPage;
    }

    public int getRandomSeed() {
        return randomSeed;
    }

    public void setRandomSeed(int randomSeed) {
        this.randomSeed = randomSeed;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getItemColor() {
        return itemColor;
    }

    public void setItemColor(String itemColor) {
        this.itemColor = itemColor;
    }

    public String getItemCategory() {
        return itemCategory;
    }

    public void setItemCategory(String itemCategory) {
        this.itemCategory = itemCategory;
    }

    public String getItemSortby() {
        return itemSortby;
    }

    public void setItemSortby(String itemSortby) {
        this.itemSortby = itemSortby;
    }

    public String getItemKeyword() {
        return itemKeyword;
    }

    public void setItemKeyword(String itemKeyword) {
        this.itemKeyword = itemKeyword;
    }
}
