package com.pelrivo.android.library.widget.tabs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabContentFactory;
import android.widget.TabHost.TabSpec;

import com.pelrivo.android.library.data.DataObject;
import com.pelrivo.android.library.util.Logger;
import com.pelrivo.android.library.widget.ConfigurableTabHost;
import com.pelrivo.android.library.widget.ViewProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * This is the manager responsible for handling multipe tabs with multiple fragments.
 * Additionally this manager can work without tabs, but with a lot of fragments
 * 
 * @see TabLoadMode
 */
public class TabsAndDetailsManager implements OnTabChangeListener {
	/**
	 * The constructor throws when closeDetailsOnTabHit is set and a tab host is given that is not
	 * reclickable. Without a tab host the check is skipped, since tabs are only switched through
	 * selectTab.
	 */
	private static final String LOG_TAG = "TabsAndDetailsManager";
	private FragmentActivity activity = null;
	private ConfigurableTabHost tabHost = null;
	private int containerId;
	private ViewProvider indicatorProvider = null;
	// flag if the details should get closed on re-hit of the active tab
	private boolean closeDetailsOnTabHit = false;
	private HashMap<String, TabInfo> tabInfos = null;
	// holds the currently active tab
	private TabInfo currentTab = null;
	// animation resources
	private int enterAnimation;
	private int exitAnimation;
	private boolean customAnimationsPending;
	
	/**
	 * Creates a manager for a tabbed view with multiple fragments.
	 * @param activity the activity hosting the fragments
	 * @param tabHost the host
	 * @param containerId the id of the container to exchange when changing the tab
	 * @param indicatorProvider the view provider for the indicator
	 * @param closeDetailsOnTabHit flag if the fragments should be 
	 * 		  closed again on re-hit of active tab
	 */
	public TabsAndDetailsManager(FragmentActivity activity, ConfigurableTabHost tabHost, int containerId,
			ViewProvider indicatorProvider, boolean closeDetailsOnTabHit){
		this.activity = activity;
		this.tabHost = tabHost;
		this.containerId = containerId;
		this.indicatorProvider = indicatorProvider;
		this.closeDetailsOnTabHit = closeDetailsOnTabHit;
		this.tabInfos = new HashMap<String, TabInfo>();
		if(tabHost != null){
			tabHost.setOnTabChangedListener(this);
		}else{
			Logger.info(LOG_TAG, "created TabsAndDetailsManager without tab host "
					+ "=> only addTabInfoAvailable");
		}
		if (this.closeDetailsOnTabHit && tabHost != null && !tabHost.isReclickable()) {
			throw new IllegalStateException("can't use closeDetailsOnTabHit if tab host is not set to be recklickable");
		}
	}
	
	/**
	 * Adds a new tab that can host multiple pages
	 * @param tabSpec the specification (can be created from the tabhost)
	 * @param viewProviderArgs a view provider creation parameter
	 * @param pageViewClasses possible page view targets
	 * @param arguments the bundle of arguments from the tab
	 * @param loadMode the load mode of the tab
	 */
	public void addTab(TabSpec tabSpec, 
						Map<String, Object> viewProviderArgs,
						Class<?>[] pageViewClasses, Bundle arguments, TabLoadMode loadMode){
		// This factory makes empty views with zero minimum size. The page fragments live in
		// containerId, not in the tab content, so an empty view fills both the content slot and
		// the fallback indicator.
		TabContentFactory tabContentFactory = new TabIndicatorFactory(activity);
		String tag = tabSpec.getTag();
		View indicatorView = this.indicatorProvider.createView(viewProviderArgs);
		// If the provider returns null, the tab still gets an indicator: an empty view from the
		// factory.
		tabSpec.setIndicator(indicatorView == null ? tabContentFactory.createTabContent(tag) : indicatorView);
		tabSpec.setContent(tabContentFactory);
		TabInfo tabInfo = new TabInfo(tag, pageViewClasses, arguments, loadMode);
		// A second tab with the same tag replaces the earlier TabInfo.
		tabInfos.put(tag, tabInfo);
		// The second argument is true only for tabs with no page classes. Such tabs never replace
		// the shown fragments in onTabChanged.
		tabHost.addFixedTab(tabSpec, pageViewClasses == null);
	}
	
	/**
	 * Registers a tab without touching any tab host. This is what makes selectTab work when the
	 * manager was built without one. A duplicate tag replaces the earlier entry.
	 */
	public void addTabInfo(String tag, Class<?>[] classes, Bundle arguments, TabLoadMode loadMode) {
		TabInfo tabInfo = new TabInfo(tag, classes, arguments, loadMode);
		tabInfos.put(tag, tabInfo);
	}
	
	@Override
	public void onTabChanged(String tag) {
		TabInfo newTab = tabInfos.get(tag);
		// Unknown tags are logged and dropped. The activity listener is not notified either.
		if(newTab == null){
			Logger.warn(LOG_TAG, "can't found tab with tag '" + tag 
					+ "'. this can occur, if customer data contains wrong tab targets");
			return;
		}
		//check if this event should be handled
		if(activity instanceof TabSelectionInterceptor 
				&& ((TabSelectionInterceptor)activity).shouldIgnoreTab(tag)){
			Logger.warn(LOG_TAG, "OnTabSelected returned true so ignoring tab selection");
			return;
		}
		// Tab changed. update tab and update widget selection
		if (currentTab != newTab) {
			// A tab with no page classes leaves currentTab and the shown fragments unchanged, but
			// the listener below is still notified.
			if(newTab.classes != null){
				FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
				// Custom animations apply to exactly one transaction and are then cleared.
				// Whichever of onTabChanged or showPage commits next uses them.
				if (customAnimationsPending) {
					fragmentTransaction.setCustomAnimations(enterAnimation, exitAnimation);
					customAnimationsPending = false;
					enterAnimation = 0;
					exitAnimation = 0;
				}
				if (currentTab != null) {
					// Detaching also resets the old tab to page 0, so returning to it shows its
					// main fragment.
					currentTab.detachFragments(fragmentTransaction);
				}
				if (newTab != null) {
					newTab.attachFragment(fragmentTransaction, null, false);
				}
				currentTab = newTab;
				fragmentTransaction.commitAllowingStateLoss();
				// Runs the transaction now, so getCurrentFragment and the listener below see the
				// new fragment at once.
				activity.getSupportFragmentManager().executePendingTransactions();
			}
		} else if (closeDetailsOnTabHit) {
			// Re-hitting the active tab drops all detail pages and returns to the main fragment.
			popToLevel(0);
		}
		//notify interested listeners
		if(activity instanceof OnTabChangeListener){
			((OnTabChangeListener)activity).onTabChanged(tag);
		}
	}
	
	/**
	 * Updates the selected tab
	 * @param tag the tag of the tab to select
	 */
	public void selectTab(String tag){
		// With no tab host there is no change callback, so the selection is handled directly.
		if(tabHost == null){
			onTabChanged(tag);
		}else{
			tabHost.setCurrentTabByTag(tag);
		}
	}
	
	/**
	 * Checks if a detail view is open
	 * @return true if there is an stack entry to pop
	 */
	public boolean canPopDetails(){
		return currentTab != null && currentTab.canPop();
	}
	
	public void showDetails(int pageIndex, DataObject data) {
		Logger.verbose(LOG_TAG, "enter showDetails(" + pageIndex + "|" + data + ")");
        // A tab must already be selected. Tabs with a single page class have no detail pages.
        if(currentTab.hasMultipleFragments() ) {
        	// With forceSendData false, the page only gets onDetailsChanged when data is non-null.
        	currentTab.showPage(pageIndex, data, false);
        } else {
        	Logger.warn(LOG_TAG, "showDetails called for \"" + currentTab.tag + "\" but has now detail view");
        }
    }

	/**
	 * Pops the current fragment from the stack
	 */
	public void popDetails() {
		// Does nothing while the main fragment (page 0) is shown.
		if(currentTab.canPop()){
			currentTab.pop();
		}
	}
	
	/**
	 * Pops to the specific level
	 * @param level 0 means only the main fragment, 1 means main + first sub etc
	 */
	public void popToLevel(int level){
		// Only acts when a detail page is open. The level must be below the tab's page count.
		if(currentTab.canPop()){
			currentTab.navigateTo(level);
		}
	}
	
	/**
	 * Gets the currently visible fragment (if there is one)
	 * @return the current or null
	 */
	public Fragment getCurrentFragment(){
		return currentTab == null ? null : currentTab.getCurrentFragment();
	}
	
	/**
	 * Gets the provider for the tab indicator views
	 * @return the indicator provider
	 */
	public ViewProvider getIndicatorProvider() {
		return indicatorProvider;
	}
	
	/**
	 * Clears all tabs
	 */
	public void clearTabs(){
		if(tabHost != null){
			tabHost.clearAllTabs();
		}
	}
	
	/**
	 * Info holder for a tab
	 */
	class TabInfo {
        /**
         * Fragments are kept in the manager under the tab tag plus the page index, e.g. tag "home"
         * gives "home0" and "home1".
         */
        private String tag = null;
        private Class<?>[] classes = null;
        private Fragment[] fragments = null;
        private Bundle arguments = null;
        private TabLoadMode loadMode = TabLoadMode.NONE;
        private int currentIndex = 0;

        public TabInfo(String _tag, Class<?>[] _pageViewClasses, Bundle _arguments, TabLoadMode _loadMode) {
        	tag = _tag;
        	classes = _pageViewClasses;
        	arguments = _arguments;
        	loadMode = _loadMode;
        	currentIndex = 0;
        	// Fragments left in the manager from an earlier instance are reused. Any still
        	// attached are detached, so only attachFragment decides what is shown.
        	if(_pageViewClasses != null){
        		fragments = new Fragment[_pageViewClasses.length];
	            for(int i = 0; i < _pageViewClasses.length; i++){
	            	fragments[i] = activity.getSupportFragmentManager().findFragmentByTag(_tag + i);
	    			if (fragments[i] != null && !fragments[i].isDetached()) {
	    				FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
	    				fragmentTransaction.detach(fragments[i]);
	    				fragmentTransaction.commitAllowingStateLoss();
	    			} 
	            }
        	}
        }
        
        public void attachFragment(FragmentTransaction fragmentTransaction, DataObject data, boolean sendDataAllways){
    		// Fragments are created lazily. A new one is added to the container, and a reused one
    		// is only re-attached.
    		boolean notAddedYet = fragments[currentIndex] == null;
            if(notAddedYet){
            	// Initialize the  fragment the first time it is used
    			fragments[currentIndex] = Fragment.instantiate(activity, 
    					classes[currentIndex].getName(), arguments);
    		}
            //notify the fragment
            if ((sendDataAllways || data != null) && fragments[currentIndex] instanceof DetailsListener) {
				((DetailsListener)fragments[currentIndex]).onDetailsChanged(data);
			}
            if(fragments[currentIndex] instanceof FragmentTagListener){
            	((FragmentTagListener)fragments[currentIndex]).onFragmentTagged(tag);
            }
            if(notAddedYet){	//not existing in manager yet
            	fragmentTransaction.add(containerId, fragments[currentIndex], tag + currentIndex);
            } else {			//existing, so re-show it
            	fragmentTransaction.attach(fragments[currentIndex]);
            } 
        }
        
        /**
         * Detaches every created page of this tab, not only the current one.
         */
        private void detachFragments(FragmentTransaction fragmentTransaction){
        	//detach all existing
            for(int i = 0; i < fragments.length; i++){
            	if(fragments[i] != null && (!fragments[i].isDetached())){
            		fragmentTransaction.detach(fragments[i]);
            	}
            }
            this.currentIndex = 0;
        }
        
        private boolean hasMultipleFragments(){
        	// Requires non-null classes. Only tabs with page classes ever become currentTab.
        	return classes.length > 1;
        }
        
        public boolean canPop(){
        	return currentIndex != 0;
        }
        
        public void pop(){
        	showPage(currentIndex - 1, null, true);
        }
        
        public void navigateTo(int level){
        	showPage(level, null, true);
        }

		public Fragment getCurrentFragment() {
			return fragments[currentIndex];
		}

        private void showPage(int page, DataObject data, boolean forceSendData) {
        	Logger.debug(LOG_TAG, "show view " + classes[page].getName());
            // Unlike onTabChanged this uses commit(), which throws if called after the activity
            // saved its state.
            FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
            if (customAnimationsPending) {
			fragmentTransaction.setCustomAnimations(enterAnimation, exitAnimation);
				customAnimationsPending = false;
				enterAnimation = 0;
				exitAnimation = 0;
			}
    		// hide existing fragment, if we have one
    		if (fragments[currentIndex] != null) {
    			fragmentTransaction.detach(fragments[currentIndex]);
    		}
    		// The page index is not range checked. It must be between 0 and the number of page
    		// classes minus one.
    		currentIndex = page;
    		attachFragment(fragmentTransaction, data, forceSendData);
    		fragmentTransaction.commit();
    		activity.getSupportFragmentManager().executePendingTransactions();
        }
    }

	/**
	 * Factory for creating the tab content
	 */
	class TabIndicatorFactory implements TabContentFactory {
		private final Context context;

		public TabIndicatorFactory(Context context) {
			this.context = context;
		}

		@Override
		public View createTabContent(String tag) {
			View v = new View(context);
			v.setMinimumWidth(0);
			v.setMinimumHeight(0);
			return v;
		}
	};
	
	/**
	 * This modes help to specifiy the loading of the fragments
	 * if a tab is used
	 */
	public enum TabLoadMode{
		ALL_FRAGMENTS,
		ONLY_LOAD,
		MAIN_FRAGMENT,
		NONE
	}
	
	/**
	 * Interface used to implement in a fragment that gets notified about the shown details
	 */
	public interface DetailsListener {
		/**
		 * Called when the fragment is shown with new details
		 * @param _data The data that should be shown
		 */
		public void onDetailsChanged(DataObject _data);
	}
	
	public interface FragmentTagListener {
		/**
		 * Called when the fragment is attached, with the tag of its tab
		 * @param tag the tag of the tab
		 */
		public void onFragmentTagged(String tag);
	}
	
	
	/**
	 * When implementing this interface in an activity, then on tab selection
	 * this info is asked and the activitiy can e.g. deny the tab selection
	 */
	public interface TabSelectionInterceptor{
		/**
		 * Called when the tab should be selected
		 * @param tag the tab to select when allowed
		 * @return true if the tab selection should be ignored
		 */
		public boolean shouldIgnoreTab(String tag);
	}
	
}
