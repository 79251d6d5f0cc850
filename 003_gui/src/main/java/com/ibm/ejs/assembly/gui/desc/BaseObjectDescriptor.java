/*
 * Supplies default descriptor behaviour for assembly-tool UI objects: icons looked up by class
 * name through an icon resource bundle and cached in a static table shared by every descriptor,
 * display names found by reflectively trying name methods on the object and its MOF object, help
 * text chosen by tab number, and popup menus built from shared main-window actions. The
 * constructor fills the menus through overridable hook methods, so subclasses customise menus by
 * overriding those hooks. Custom tabs register a string key with addTabKey so that getHelpText can
 * build help keys for tab numbers outside the built-in set.
 */
package com.ibm.ejs.assembly.gui.desc;

import com.ibm.ejs.assembly.gui.AssemblyTool;
import com.ibm.ejs.assembly.gui.Loader;
import com.ibm.ejs.assembly.gui.Utils;
import com.ibm.ejs.assembly.gui.editor.EditorPanel;
import com.ibm.ejs.assembly.gui.object.UIObject;
import com.ibm.ejs.assembly.sm.client.ui.NLS;
import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.util.HashMap;
import java.util.List;

import javax.swing.Icon;

/**
 * A base implementation of the object descriptor interface
 */
public class BaseObjectDescriptor implements ObjectDescriptor {
	private static TraceComponent tc = Tr
			.register(BaseObjectDescriptor.class);

	/**
	 * Tab numbers passed to getHelpText; AUTHENTICATION_TAB and SECURITY_TAB share the value 6, so
	 * both get the security help text, while ID_GENERATION_TAB, REL_ROLE1_TAB and REL_ROLE2_TAB
	 * have no branch there and fall through to the pluggable key lookup.
	 */
	public static final int GENERAL_TAB = 0;
	public static final int EXTENSION_TAB = 1;
	public static final int BINDING_TAB = 2;
	public static final int ICON_TAB = 3;
	public static final int ID_GENERATION_TAB = 5;
	public static final int ADVANCED_TAB = 4;
	public static final int AUTHENTICATION_TAB = 6;
	public static final int SECURITY_TAB = 6;
	public static final int REL_ROLE1_TAB = 7;
	public static final int REL_ROLE2_TAB = 8;
	public static final int FILTER_TAB = 9;
	public static final int CMP_RES_BINDING_TAB = 10;

	/**
	 * Icon cache keyed by full class name plus ".icon" or ".icon.open"; entries are added only by
	 * getIcon and only after makeIcon returns without throwing.
	 */
	protected static final HashMap iconTable = new HashMap();
	protected static final String iconKeyBase = "16x16/";
	/**
	 * Passed to makeIcon as the class against which the "16x16/" relative image path is resolved.
	 */
	protected static final Class iconLocationMarker = com.ibm.ejs.assembly.gui.icons.IconLocationMarker.class;

	protected Icon icon = null;
	protected Icon openIcon = null;
	protected Loader loader;
	/**
	 * Holds the result of the most recent getHelpText call.
	 */
	protected String helpText = null;

	protected javax.swing.JPopupMenu popupMenu = new javax.swing.JPopupMenu();
	protected javax.swing.JPopupMenu childrenPopupMenu = new javax.swing.JPopupMenu();
	protected javax.swing.JPopupMenu noSelectionPopupMenu = new javax.swing.JPopupMenu();
	protected com.ibm.ejs.assembly.gui.GenericTableModel tableModel;
	private javax.swing.MenuElement exploreMenuItem = null;

	/** used by addTabKey and getTabKey */
	protected static final HashMap plugableTabKeys = new HashMap();

	protected NLS labelNLS = Utils.getLabelNLS();

	/**
	 * BaseObjectDescriptor constructor
	 */
	BaseObjectDescriptor() {
		if (tc.isEntryEnabled()) {
			Tr.entry(tc, "BaseObjectDescriptor");
		}
		// Instance field initializers run before the constructor body, so the anonymous
		// objectLoader below is already set when it is copied here.
		this.loader = objectLoader;
		// These hooks run from the constructor, so a subclass override executes before that
		// subclass's own field initializers and must not rely on its fields.
		setPopupMenu();
		setNoSelectionPopupMenu();
		setChildrenPopupMenu();
		if (tc.isEntryEnabled()) {
			Tr.exit(tc, "BaseObjectDescriptor");
		}
	}

	/**
	 * Associate a custom tab with a int key value.
	 * 
	 * @param ikey
	 *            the int key used to identify the tab
	 * @param skey
	 *            the key used by BaseObjectDescriptor to identify
	 *            NLS.getString().
	 */
	public static void addTabKey(int ikey, String skey) {
		// Registering the same int key again replaces the earlier string.
		plugableTabKeys.put(new Integer(ikey), skey);
	}

	/**
	 * Get the string key associated with an int key value.
	 * 
	 * @param ikey
	 *            the int key used to identify the tab
	 * @return the key used by BaseObjectDescriptor to identify NLS.getString().
	 */
	public static String getTabKey(int ikey) {
		// Returns null for an unregistered key, which getHelpText turns into the undefined help
		// text.
		return (String) plugableTabKeys.get(new Integer(ikey));
	}

	/**
	 * Falls back to the closed UIObject icon; the result is still null if that lookup also fails,
	 * and a null obj throws.
	 */
	public Icon getIcon(Object obj) {
		String className = obj.getClass().getName();
		Icon icon = getIcon(className, false);
		if (icon == null)
			icon = getIcon("com.ibm.ejs.assembly.gui.object.UIObject", false);
		return icon;
	}

	/**
	 * Tries the open icon for the class, then its closed icon, then the open UIObject icon, in
	 * that order.
	 */
	public Icon getOpenIcon(Object obj) {
		String className = obj.getClass().getName();
		Icon icon = getIcon(className, true);
		if (icon == null) {
			icon = getIcon(className, false);
			if (icon == null)
				icon = getIcon("com.ibm.ejs.assembly.gui.object.UIObject", true);
		}
		return icon;
	}

	/**
	 * Tries getName on obj, then getDisplayName on its MOF object, then getName on each again if
	 * still empty, and finally a bracketed default; a null obj returns null.
	 */
	public String getDisplayName(Object obj) {
	    if (tc.isEntryEnabled()) {
		Tr.entry(tc, "getDisplayName");
	    }
		Object result = null;
		if (obj == null) {
			return null;
		}
		if (tc.isDebugEnabled()){
			Tr.debug(tc, new StringBuffer().append("obj.getClass().getName():")
					.append(obj.getClass().getName()).toString());
		}
		try {
			result = Utils.invokeNoParmMethod(obj, "getName");
			if (tc.isDebugEnabled()){
				Tr.debug(tc, new StringBuffer().append("result:")
						.append(result).toString());
			}			
		} catch (Exception e) {
			if (tc.isDebugEnabled()){
				Tr.debug(tc, new StringBuffer().append("obj.getName failed: ")
						.append(e).toString());
			}			
		}

		// Casting assumes every non-null obj passed here is a UIObject; any other type throws
		// ClassCastException.
		Object mofObj = ((com.ibm.ejs.assembly.gui.object.UIObject) (obj)).getMOFObject();

		if (mofObj != null) {
			try {
				// A successful call replaces the earlier getName result, even with null or an
				// empty string.
				result = Utils.invokeNoParmMethod(mofObj, "getDisplayName");
				if (tc.isDebugEnabled()){
					Tr.debug(tc, new StringBuffer().append("result:")
							.append(result).toString());
				}				
			} catch (java.lang.NoSuchMethodException e) {
				// When the MOF object has no getDisplayName method, only a trace line is written
				// and the getName result is kept.
				try {
					if (tc.isDebugEnabled()){
						Tr.debug(tc, new StringBuffer().append("result:")
								.append(result).toString());
					}					
				} catch (Exception ee) {
					if (tc.isDebugEnabled()){
						Tr.debug(tc, new StringBuffer().append(
								"mofObject.getDisplayName failed: ").append(ee)
								.toString());
					}					
				}
			} catch (Exception e) {
				if (tc.isDebugEnabled()){
					Tr.debug(tc, new StringBuffer().append(
							"mofObject.getDisplayName failed: ").append(e)
							.toString());
				}				
			}
		}
		// getName is retried because the MOF display name may have overwritten a good name with
		// null or empty text.
		if (result == null || result.toString().length() == 0) {
			try {
				result = Utils.invokeNoParmMethod(obj, "getName");
				if (tc.isDebugEnabled()){
					Tr.debug(tc, new StringBuffer().append("result:")
							.append(result).toString());
				}				
			} catch (Exception e) {
				if (tc.isDebugEnabled()){
					Tr.debug(tc, new StringBuffer().append(
							"obj.getName failed, again: ").append(e)
							.toString());
				}				
			}
		}

		if (mofObj != null && (result == null || result.toString().length() == 0)) {
			try {
				result = Utils.invokeNoParmMethod(mofObj, "getName");
				if (tc.isDebugEnabled()){
					Tr.debug(tc, new StringBuffer().append("result:")
							.append(result).toString());
				}				
			} catch (Exception e) {
				if (tc.isDebugEnabled()){
					Tr.debug(tc, new StringBuffer().append(
							"mofObject.getName failed: ").append(e).toString());
				}				
			}
		}

		if (result == null || result.toString().length() == 0) {
			if (tc.isDebugEnabled()){
				Tr.debug(tc, "No name, setting to default.");
			}
			// If the label bundle yields "name not specified", the result becomes "<name not
			// specified>".
			result = new StringBuffer().append("<").append(
					Utils.getLabelNLS().getString("name.not.specified",
							"name not specified")).append(">").toString(); 
		}
	    if (tc.isEntryEnabled()) {
		Tr.exit(tc, "getDisplayName", result);
	    }
		return result.toString();
	}

	public Loader getLoader() {
		return loader;
	}

	public com.ibm.ejs.assembly.gui.GenericTableModel getTableModel(Object obj) {
		// Every object gets the same shared default model; obj is ignored.
		return com.ibm.ejs.assembly.gui.GenericTableModel.getDefaultTableModel();
	}

	public javax.swing.JPopupMenu getPopupMenu(Object obj) {
		return popupMenu;
	}

	public javax.swing.JPopupMenu getChildrenPopupMenu() {
		return childrenPopupMenu;
	}

	public javax.swing.JPopupMenu getNoSelectionPopupMenu() {
		return noSelectionPopupMenu;
	}

	protected void setDefaultPrefix(javax.swing.JPopupMenu menu) {
		// Adds main-window actions 1, 0 and 4 in that order at the top of the menu.
		menu.add(AssemblyTool.getSharedInstance().getActionManager()
				.getMainWindowAction(1));
		menu.add(AssemblyTool.getSharedInstance().getActionManager()
				.getMainWindowAction(0));
		menu.add(AssemblyTool.getSharedInstance().getActionManager()
				.getMainWindowAction(4));
	}

	protected void setDefaultPrefixMenu() {
		setDefaultPrefix(popupMenu);
	}

	protected void setDefaultPostfix(javax.swing.JPopupMenu menu) {
		// Appends a separator, action 13, another separator, then action 5.
		menu.addSeparator();

		menu.add(AssemblyTool.getSharedInstance().getActionManager()
				.getMainWindowAction(13));

		menu.addSeparator();
		menu.add(AssemblyTool.getSharedInstance().getActionManager()
				.getMainWindowAction(5));
	}

	protected void setDefaultPostfixMenu() {
		setDefaultPostfix(popupMenu);
	}

	/**
	 * Prefix and postfix both go into popupMenu; a subclass can override this to insert its own
	 * items between them.
	 */
	protected void setPopupMenu() {
		setDefaultPrefixMenu();

		setDefaultPostfixMenu();
	}

	/**
	 * Left empty, so the no-selection and children menus stay empty unless a subclass overrides
	 * these hooks.
	 */
	protected void setNoSelectionPopupMenu() {
	}

	protected void setChildrenPopupMenu() {
	}

	/**
	 * Looks up the (open or closed) icon for a class name, caching the result.
	 */
	private synchronized Icon getIcon(String className, boolean openIconb) {
	    if (tc.isEntryEnabled()) {
		Tr.entry(tc, "getIcon", new StringBuffer().append(
				"className:").append(className).append(",openIcon:").append(openIconb).toString());
	    }
		// For "a.b.Foo" with openIconb true the cache key is "a.b.Foo.icon.open".
		String key = openIconb ? new StringBuffer().append(className).append(
				".icon.open").toString() : new StringBuffer().append(className).append(
				".icon").toString();
		boolean set = iconTable.containsKey(key);
		Icon icon = null;
		if (set) {
			icon = (Icon) iconTable.get(key);
		} else { // is a cache miss
			// With no dot, lastIndexOf gives -1 and the whole name is used; "a.b.Foo" gives "Foo",
			// so the bundle key is "Foo.icon" or "Foo.icon.open".
			int index = className.lastIndexOf('.');
			String typeName = className.substring(index + 1);
			// Used when neither bundle lookup succeeds.
			String imageFileName = "objectfolder.gif";
			String nlsKey = openIconb ? new StringBuffer().append(typeName).append(
					".icon.open").toString() : new StringBuffer().append(typeName).append(
					".icon").toString();

			try {
				imageFileName = Utils.getIconNLS().getString(nlsKey);
			} catch (Exception ee) {
				// try closed.
				if (nlsKey.endsWith(".open")) {
					try {
						imageFileName = Utils.getIconNLS().getString(
								nlsKey.substring(0, nlsKey.length() - 5));
					} catch (Exception e2) {
					}
				}
				if (tc.isDebugEnabled()){
					Tr.debug(tc, new StringBuffer().append(
							"can not load icon:").append(ee).toString());
				}				
			}
			// If makeIcon throws, nothing is cached and icon stays null, so the next call retries;
			// a null returned without an exception is cached and returned on later hits.
			try {
				icon = com.ibm.ejs.assembly.sm.client.ui.Utils.makeIcon(
						iconLocationMarker,
						new StringBuffer().append(
								iconKeyBase).append(
								imageFileName).toString());
				iconTable.put(key, icon);
			} catch (Exception e) {
			}
		}
	    if (tc.isEntryEnabled()) {
		Tr.exit(tc, "getIcon", icon);
	    }
		return icon;
	}

	public String getHelpText(Object obj, int tabType) {
	    if (tc.isEntryEnabled()) {
		Tr.entry(tc, "getHelpText", obj);
	    }
		String key;
		// The general tab uses the object's relative class name, e.g. "Foo.general.desc".
		if (tabType == GENERAL_TAB) {
			String objName = EditorPanel.relativeName(obj.getClass()
					.getName());
			key = new StringBuffer().append(objName).append(
					".general.desc").toString();
		} else if (tabType == EXTENSION_TAB) {
			key = "tabpanel.extension.desc";
		} else if (tabType == BINDING_TAB) {
			key = "tabpanel.binding.desc";
		} else if (tabType == ICON_TAB) {
			key = "tabpanel.icon.desc";
		} else if (tabType == ADVANCED_TAB) {
			key = "tabpanel.advanced.desc";
		} else if (tabType == CMP_RES_BINDING_TAB) {
			key = "tabpanel.cmpbinding.desc";
		} else if (tabType == SECURITY_TAB) {
			key = "tabpanel.security.desc";
		} else if (tabType == FILTER_TAB) {
			key = "tabpanel.filter.desc";
		} else {
			// Registered custom tabs map to "tabpanel.<key>.desc", e.g. addTabKey(11, "foo") gives
			// "tabpanel.foo.desc".
			key = getTabKey(tabType);
			if (key != null) {
				key = new StringBuffer().append("tabpanel.").append(
						key).append(".desc").toString();
			} else {
				key = "tabpanel.undefined.desc";
			}
		}

		// A null default is passed, so callers may receive null when the message key is missing.
		helpText = Utils.getMessageNLS().getString(key, null);
	    if (tc.isEntryEnabled()) {
		Tr.exit(tc, "getHelpText", obj);
	    }
		return helpText;
	}

	/**
	 * Default loader that reports no children and treats every node as a leaf in both tree and
	 * list views.
	 */
	private Loader objectLoader = new Loader() {
		public List getChildren(UIObject parent) {
			return Utils.getEmptyList();
		}

		/**
		 * return an empty list of UIobject
		 */
		public List getNonLeafChildren(UIObject parent) {
			return Utils.getEmptyList();
		}

		/**
		 * return true
		 */
		public boolean isTreeViewLeaf(UIObject node) {
			return true;
		}

		/**
		 * return true
		 */
		public boolean isListViewLeaf(UIObject node) {
			return true;
		}

	};

}
