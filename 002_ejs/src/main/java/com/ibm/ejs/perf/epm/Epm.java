package com.ibm.ejs.perf.epm;

import com.ibm.ejs.perf.client.PerfValue;

import java.util.Enumeration;

/**
*************************************************************************************
Class:          Epm
Purpose:        Performance data factory.

Epm can be thought of as a factory for everything necessary to implement
the EPM data model.  All EPM data elements are defined in a manner similar to 
the following example:

private static final EpmData myEpmData1 = Epm.Data(MyClass.class, "myEpmData1");

Data objects can be grouped together by defining groups:

private static final EpmGroup myGroup = Epm.Group("myGroupName");
private static final EpmData myEpmData2 = Epm.Data(myGroup,"myEpmData2");

Groups created without a parent group belong to the Epm "allRoots" group.


Interface:
	Private Methods:
		private static void getRefError(Exception, String, Class):
				Support method for logging errors when getting the Epm reference.

	Public Methods:
		public static PerfValue getRoots():
				Return all data elements (at their root group level not recursively) 
				represented as one single PerfValue.  This is a top-most level
				of the epm data tree.

		public static PerfValue getValue(EpmData):
				Returns the current value of specific data element.
				
		public static PerfValue getValue(String):
				Returns the current value of specific data element 
				where the data element is referenced by its string label.
				
		public static PerfValue getRecursiveValue(EpmData):
				If the passed object is a group then all of its data element values and
				the data element values of all its child groups are returned.  If the
				passed object is not a group then the result is the same as the
				getValue method.

		public static PerfValue getRecursiveValue(String):
				If the referenced object (by string label) is a group 
				then all of its data element values and
				the data element values of all its child groups are returned.  If the
				passed object is not a group then the result is the same as the
				getValue method.

		public static PerfValue query(EpmData):
				Returns the most current value of specific data element.
				
		public static PerfValue query(String):
				Returns the most current value of specific data element
				where the data element is referenced by its string label.

		public static PerfValue recursiveQuery(EpmData):
				If the passed object is a group then all of its data element values and
				the data element values of all its child groups are returned.  If the
				passed object is not a group then the result is the same as the
				query method.

		public static PerfValue recursiveQuery(String):
				If the referenced object (by string label) is a group 
				then all of its data element values and
				the data element values of all its child groups are returned.  If the
				passed object is not a group then the result is the same as the
				query method.

		public static boolean remove(String name):
				explicitly removes the reference to the specified Epm element 
				from the EpmTable and marks it defunct.  A return value is provided
				indicating whether the object existed.

		public static EpmData getInfo(String name):
				returns the EpmData definition for the specified object.

		public static EpmData enable(EpmData):
				Enables the specified object.  This method provides
				external access to the disable attribute.

		public static EpmData disable(EpmData):
				Disables the specified object.  This method provides
				external access to the disable attribute.

	Protected Methods:
		protected static String getPrefix(Class):
				Returns the package prefix of a class, including the trailing dot.

	Public Methods (continued):
		public static final Enumeration entries()
				Return an enumeration of the elements stored within the EpmTable.

		public static EpmData Data(EpmGroup, String)
		public static EpmData Data(String)
		public static EpmData Data(Class, String)
				Various calls for defining and accessing basic data.

		public static EpmDouble Double(EpmGroup, String);
		public static EpmDouble Double(String);
		public static EpmDouble Double(Class, String);
				Various calls for defining and accessing double data.

		public static EpmInt Int(EpmGroup, String);
		public static EpmInt Int(String);
		public static EpmInt Int(Class, String);
				Various calls for defining and accessing integer data.

		public static EpmLong Long(EpmGroup, String);
		public static EpmLong Long(String);
		public static EpmLong Long(Class, String);
				Various calls for defining and accessing long data.

		public static EpmRateData RateData(EpmGroup, String);
		public static EpmRateData RateData(String);
		public static EpmRateData RateData(Class, String);
				Various calls for defining and accessing rate data.

		public static EpmStatData StatData(EpmGroup, String);
		public static EpmStatData StatData(String);
		public static EpmStatData StatData(Class, String);
				Various calls for defining and accessing basic statistics data.

		public static EpmCounter Counter(EpmGroup, String);
		public static EpmCounter Counter(String);
		public static EpmCounter Counter(Class, String);
				Various calls for defining and accessing basic 'counter' data.

		public static EpmRateCounter RateCounter(EpmGroup, String);
		public static EpmRateCounter RateCounter(String);
		public static EpmRateCounter RateCounter(Class, String);
				Various calls for defining and accessing rate counter data.

		public static EpmLoad Load(EpmGroup, String);
		public static EpmLoad Load(String);
		public static EpmLoad Load(Class, String);
				Various calls for defining and accessing load data.

		public static EpmDoubleLoad DoubleLoad(EpmGroup, String);
		public static EpmDoubleLoad DoubleLoad(String);
		public static EpmDoubleLoad DoubleLoad(Class, String);
				Various calls for defining and accessing double load data.

		public static EpmGroup Group(EpmGroup, String);
		public static EpmGroup Group(String);
		public static EpmGroup Group(Class, String);
				Various calls for defining and accessing group data.

		public static EpmView View(EpmGroup, String);
		public static EpmView View(String);
		public static EpmView View(Class, String);
				Various calls for defining and accessing views.

		public static EpmAggregate Aggregate(EpmGroup, String);
		public static EpmAggregate Aggregate(String);
		public static EpmAggregate Aggregate(Class, String);
				Various calls for defining and accessing aggregates.

		public static EpmMemData MemData(EpmGroup, String);
		public static EpmMemData MemData(String);
		public static EpmMemData MemData(Class, String);
				Various calls for defining and accessing memory data.

		public static EpmExternalIntData ExternalIntData(EpmGroup, String, EpmExternalIntValue);
		public static EpmExternalIntData ExternalIntData(String, EpmExternalIntValue);
		public static EpmExternalIntData ExternalIntData(Class, String, EpmExternalIntValue);
				Various calls for defining and accessing Ext Int data.

		public static EpmExternalLongData ExternalLongData(EpmGroup, String, EpmExternalLongValue);
		public static EpmExternalLongData ExternalLongData(String, EpmExternalLongValue);
		public static EpmExternalLongData ExternalLongData(Class, String, EpmExternalLongValue);
				Various calls for defining and accessing Ext Long data.

		public static EpmExternalDoubleData ExternalDoubleData(EpmGroup, String, EpmExternalDoubleValue);
		public static EpmExternalDoubleData ExternalDoubleData(String, EpmExternalDoubleValue);
		public static EpmExternalDoubleData ExternalDoubleData(Class, String, EpmExternalDoubleValue);
				Various calls for defining and accessing Ext Double data.

		public static void disableEpm();
				Globally disable the use of Epm Data.  This method is not reversible.

		public static boolean isDisabled();
				Return the global disabled setting
*************************************************************************************
*/

public class Epm extends EpmSupport {

	/**
	 * This is the final top-level Group to which all top level groups belong.
	 */
	protected static EpmGroup allRoots = Group("AllEpmRoots");

	/**
	 * This is the final top-level View to which all views belong.
	 */
	protected static EpmView allViews = View("AllEpmViews");

	/**
	 * Written only by disableEpm, and only to true, so once set it stays set for the life of the
	 * class.
	 */
	private static boolean disabled;

	/**
	 * Support method for logging errors when getting the Epm reference.  
	 */
	private static void getRefError(Exception e, String epmObjRef, Class clazz) {
		String errMsg;
		// EpmException carries its text in message(); any other exception is described by
		// toString().
		if (e instanceof EpmException) errMsg=((EpmException)e).message();
		else errMsg=e.toString();
		// Both lines go to standard output.
		System.out.println("Error getting reference for performance data "+epmObjRef+" for "+clazz+"."+
										"  Using local reference.  "+errMsg);
		System.out.println("Returning local object");
	} // end getRefError()

	/**
	 * Return all data elements (at their root group level not recursively) 
	 * represented as one single PerfValue.  This is a top-most level
	 * of the epm data tree.
	 */
	public static final PerfValue getRoots() {
		// The result is not recursive: it covers only the direct members of allRoots, not the
		// contents of those groups.
		return allRoots.getValue();
	} // end getRoots()

	/**
	 * Returns the current value of specific data element provided as an argument.
	 */
	public static final PerfValue getValue(EpmData obj) {
		// A null element gives a null value, so an unresolved lookup can be passed in without a
		// check.
		if (obj!=null) return obj.getValue();
		else return null;
	} // end getValue()

	/**
	 * Returns the current value of specific data element 
	 * where the data element is referenced by a string label.
	 */
	public static final PerfValue getValue(String epmObjRefName) {
		EpmData elt;
		elt=(EpmData)getEpmRef(epmObjRefName);
		// If the name resolves to null, the result is null rather than an exception.
		return getValue(elt);
	} // end getValue()

	/**
	 * If the passed object is a group then all of its data element values and
	 * the data element values of all its child groups are returned.  If the
	 * passed object is not a group then the result is the same as the
	 * getValue method.
	 */
	public static final PerfValue getRecursiveValue(EpmData obj) {
		// obj must not be null. instanceof is false for null, so control falls through to
		// obj.getValue() and throws a NullPointerException, unlike getValue(EpmData), which
		// returns null. The group test runs before the view test, so an object matching both is
		// handled as a group.
		if (obj instanceof EpmGroup) return ((EpmGroup)obj).getRecursiveValue();
		if (obj instanceof EpmView) return ((EpmView)obj).getRecursiveValue();
		return obj.getValue();
	} // end getRecursiveValue()

	/**
	 * If the referenced object (by a string label) is a group then all of 
	 * its data element values and the data element values of all its child 
	 * groups are returned.  If the passed object is not a group then the 
	 * result is the same as the getValue method.
	 */
	public static final PerfValue getRecursiveValue(String epmObjRefName) {
		EpmData elt;
		elt=(EpmData)getEpmRef(epmObjRefName);
		// If the name resolves to null, this call throws instead of returning null.
		return getRecursiveValue(elt);
	} // end getRecursiveValue()

	/**
	 * Returns the most current value of specific data element.
	 */
	public static final PerfValue query(EpmData obj) {
		if (obj != null) return obj.query();
		else return null;
	} // end query()

	/**
	 * Returns the most current value of specific data element
	 * where the data element is referenced by a string label.
	 */
	public static final PerfValue query(String epmObjRefName) {
		EpmData elt;
		elt=(EpmData)getEpmRef(epmObjRefName);
		// If the name resolves to null, the result is null rather than an exception.
		return query(elt);
	} // end query()

	/**
	 * If the passed object is a group then all of its data element values and
	 * the data element values of all its child groups are returned.  If the
	 * passed object is not a group then the result is the same as the
	 * query method.
	 */
	public static final PerfValue recursiveQuery(EpmData obj) {
		// Same precondition as getRecursiveValue: a null obj falls through both instanceof tests
		// and throws at obj.query(), unlike query(EpmData), which returns null.
		if (obj instanceof EpmGroup) return ((EpmGroup)obj).recursiveQuery();
		if (obj instanceof EpmView) return ((EpmView)obj).recursiveQuery();
		
		return obj.query();
	} // end recursiveQuery()

	/**
	 * If the referenced object (by a string label) is a group then all of 
	 * its data element values and the data element values of all its child 
	 * groups are returned.  If the passed object is not a group then the 
	 * result is the same as the query method.
	 */
	public static final PerfValue recursiveQuery(String epmObjRefName) {
		EpmData elt;
		elt=(EpmData)getEpmRef(epmObjRefName);
		// If the name resolves to null, this call throws instead of returning null.
		return recursiveQuery(elt);
	} // end recursiveQuery()

	/**
	explicitly removes the reference to the specified Epm element from the EpmTable and marks
	the element defunct. 
	**/
	public static final boolean remove(String name) {
		EpmData elt;
		elt=removeEpmRef(name);
		if (elt != null) {
			// The element is only flagged. Anyone still holding the object keeps a working
			// reference after it leaves the table. A false return means the name was not found
			// there.
			elt.defunct=true;
			return true;
		}
		else return false;
	} // end remove()

	/**
	returns the EpmData definition for the specified name.
	**/
	public static final EpmData getInfo(String name) {
		// This is the same lookup as getValue(String), but it returns the element itself instead
		// of reading its value.
		EpmData elt = (EpmData)getEpmRef(name);
		return elt;
	} // end getInfo()

	/**
	This method provides external access to the disable attribute.
	**/
	public static final EpmData enable(EpmData obj) {
		// A null argument returns null and does nothing. Otherwise the same object is returned, so
		// calls can be chained.
		if (obj!=null) obj.enable();
		else return null;
		return obj;
	} // end enable()

	/**
	This method provides external access to the disable attribute.
	**/
	public static final EpmData enable(String name) {
		EpmData elt;
		elt=(EpmData)getEpmRef(name);
		// A name that resolves to null yields null.
		return enable(elt);
	} // end enable()

	/**
	This method provides external access to the disable attribute.
	**/
	public static final EpmData disable(EpmData obj) {
		// A null argument returns null and does nothing. Otherwise the same object is returned, so
		// calls can be chained.
		if (obj!=null) obj.disable();
		else return null;
		return obj;
	} // end disable()

	/**
	This method provides external access to the disable attribute.
	**/
	public static final EpmData disable(String name) {
		EpmData elt;
		elt=(EpmData)getEpmRef(name);
		// A name that resolves to null yields null.
		return disable(elt);
	} // end disable()

	/**
	Returns the package prefix of the given class including the trailing dot,
	or an empty string if there is none.
	**/
	protected static String getPrefix(Class c) {
		String strBase;
		int endPos;
		
		if (c == null) return "";
		strBase = c.getName();
		// For example, "com.ibm.ejs.perf.epm.Epm" ends at the last dot and gives
		// "com.ibm.ejs.perf.epm.". A class name with no dot gives -1, and the result is "".
		endPos = strBase.lastIndexOf('.');
		// endPos+1 keeps the trailing dot, so the prefix can be joined directly to an element
		// name.
		if (endPos > 0) return strBase.substring(0,endPos+1);
		return "";
	}

	/**
		returns an enumeration of the elements currently stored within the EpmTable.
	**/
	public static final Enumeration entries() {
		return EpmTable.elements();
	} // end entries()

	/**
	Various calls for defining and accessing basic data.
	**/
	public static EpmData Data(EpmGroup group, String epmObjRefName) {
		EpmData epmDataObj=null;
		try {
			// A grouped name is "groupName.name", so group "a.b" with name "c" gives "a.b.c".
			// Without a group the name is used unchanged and the parent is null, so unlike Group
			// this does not attach the element to allRoots.
			if (group != null) epmDataObj=(EpmData)getEpmRef(EpmData.class,(group.getName()+"."+epmObjRefName),group);
			else epmDataObj=(EpmData)getEpmRef(EpmData.class,epmObjRefName,null);
			// A null from getEpmRef is returned as it is. Only a thrown exception leads to the
			// fallback below.
			return epmDataObj;
		}
		catch (ClassCastException ce) { }
		catch (EpmException pe) { System.out.println("Epm Exception: "+pe.message()); }
		catch (Exception e) { }
		// Reached after any exception, including a ClassCastException when the name is already
		// registered as another type. The caller still gets a non-null object, but it comes from
		// the no-arg constructor and is not the one getEpmRef holds under that name. Only
		// EpmException is reported; the other exceptions are dropped without output.
		return new EpmData();
	} // end Data()
	public static EpmData Data(String epmObjRefName) { return Epm.Data((EpmGroup)null,epmObjRefName); }
	/**
	 * The package of the class becomes a name prefix. For example, class com.x.Foo with name
	 * "hits" registers "com.x.hits". A null class or a class in the default package adds nothing.
	 * These overloads always go through the ungrouped form.
	 */
	public static EpmData Data(Class c, String epmObjRefName) { return Epm.Data(getPrefix(c)+epmObjRefName); }

	/**
	Various calls for defining and accessing double data.
	**/
	public static EpmDouble Double(EpmGroup group, String epmObjRefName) {
		EpmDouble epmDoubleObj=null;
		try {
			if (group != null) epmDoubleObj=(EpmDouble)getEpmRef(EpmDouble.class,(group.getName()+"."+epmObjRefName),group);
			else epmDoubleObj=(EpmDouble)getEpmRef(EpmDouble.class,epmObjRefName,null);
			return epmDoubleObj;
		}
		catch (ClassCastException ce) { }
		catch (EpmException pe) { System.out.println("Epm Exception: "+pe.message()); }
		catch (Exception e) { }
		return new EpmDouble();
	} // end Double()
	public static EpmDouble Double(String epmObjRefName) { return Epm.Double((EpmGroup)null,epmObjRefName); }
	public static EpmDouble Double(Class c, String epmObjRefName) { return Epm.Double(getPrefix(c)+epmObjRefName); }

	/**
	Various calls for defining and accessing integer data.
	**/
	public static EpmInt Int(EpmGroup group, String epmObjRefName) {
		EpmInt epmIntObj=null;
		try {
			if (group != null) epmIntObj=(EpmInt)getEpmRef(EpmInt.class,(group.getName()+"."+epmObjRefName),group);
			else epmIntObj=(EpmInt)getEpmRef(EpmInt.class,epmObjRefName,null);
			return epmIntObj;
		}
		catch (ClassCastException ce) { }
		catch (EpmException pe) { System.out.println("Epm Exception: "+pe.message()); }
		catch (Exception e) { }
		return new EpmInt();
	} // end Int()
	public static EpmInt Int(String epmObjRefName) { return Epm.Int((EpmGroup)null,epmObjRefName); }
	public static EpmInt Int(Class c, String epmObjRefName) { return Epm.Int(getPrefix(c)+epmObjRefName); }

	/**
	Various calls for defining and accessing long data.
	**/
	public static EpmLong Long(EpmGroup group, String epmObjRefName) {
		EpmLong epmLongObj=null;
		try {
			if (group != null) epmLongObj=(EpmLong)getEpmRef(EpmLong.class,(group.getName()+"."+epmObjRefName),group);
			else epmLongObj=(EpmLong)getEpmRef(EpmLong.class,epmObjRefName,null);
			return epmLongObj;
		}
		catch (ClassCastException ce) { }
		catch (EpmException pe) { System.out.println("Epm Exception: "+pe.message()); }
		catch (Exception e) { }
		return new EpmLong();
	} // end Long()
	public static EpmLong Long(String epmObjRefName) { return Epm.Long((EpmGroup)null,epmObjRefName); }
	public static EpmLong Long(Class c, String epmObjRefName) { return Epm.Long(getPrefix(c)+epmObjRefName); }

	/**
	Various calls for defining and accessing rate data.
	**/
	public static EpmRateData RateData(EpmGroup group, String epmObjRefName) {
		EpmRateData epmRateDataObj=null;
		try {
			if (group != null) epmRateDataObj=(EpmRateData)getEpmRef(EpmRateData.class,(group.getName()+"."+epmObjRefName),group);
			else epmRateDataObj=(EpmRateData)getEpmRef(EpmRateData.class,epmObjRefName,null);
			return epmRateDataObj;
		}
		catch (ClassCastException ce) { }
		catch (EpmException pe) { System.out.println("Epm Exception: "+pe.message()); }
		catch (Exception e) { }
		return new EpmRateData();
	} // end RateData()
	public static EpmRateData RateData(String epmObjRefName) { return Epm.RateData((EpmGroup)null,epmObjRefName); }
	public static EpmRateData RateData(Class c, String epmObjRefName) { return Epm.RateData(getPrefix(c)+epmObjRefName); }

	/**
	Various calls for defining and accessing basic statistics data.
	**/
	public static EpmStatData StatData(EpmGroup group, String epmObjRefName) {
		EpmStatData epmStatDataObj=null;
		try {
			if (group != null) epmStatDataObj=(EpmStatData)getEpmRef(EpmStatData.class,(group.getName()+"."+epmObjRefName),group);
			else epmStatDataObj=(EpmStatData)getEpmRef(EpmStatData.class,epmObjRefName,null);
			return epmStatDataObj;
		}
		catch (ClassCastException ce) { }
		catch (EpmException pe) { System.out.println("Epm Exception: "+pe.message()); }
		catch (Exception e) { }
		return new EpmStatData();
	} // end StatData()
	public static EpmStatData StatData(String epmObjRefName) { return Epm.StatData((EpmGroup)null,epmObjRefName); }
	public static EpmStatData StatData(Class c, String epmObjRefName) { return Epm.StatData(getPrefix(c)+epmObjRefName);}

	/**
	Various calls for defining and accessing basic 'counter' data.
	**/
	public static EpmCounter Counter(EpmGroup group, String epmObjRefName) {
		EpmCounter epmCounterObj=null;
		try {
			if (group != null) epmCounterObj=(EpmCounter)getEpmRef(EpmCounter.class,(group.getName()+"."+epmObjRefName),group);
			else epmCounterObj=(EpmCounter)getEpmRef(EpmCounter.class,epmObjRefName,null);
			return epmCounterObj;
		}
		catch (ClassCastException ce) { }
		catch (EpmException pe) { System.out.println("Epm Exception: "+pe.message()); }
		catch (Exception e) { }
		return new EpmCounter();
	} // end Counter()
	public static EpmCounter Counter(String epmObjRefName) { return Epm.Counter((EpmGroup)null,epmObjRefName); }
	public static EpmCounter Counter(Class c, String epmObjRefName) { return Epm.Counter(getPrefix(c)+epmObjRefName); }

	/**
	Various calls for defining and accessing rate counter data.
	**/
	public static EpmRateCounter RateCounter(EpmGroup group, String epmObjRefName) {
		EpmRateCounter epmRateCounterObj=null;
		try {
			if (group != null) epmRateCounterObj=(EpmRateCounter)getEpmRef(EpmRateCounter.class,(group.getName()+"."+epmObjRefName),group);
			else epmRateCounterObj=(EpmRateCounter)getEpmRef(EpmRateCounter.class,epmObjRefName,null);
			return epmRateCounterObj;
		}
		catch (ClassCastException ce) { }
		catch (EpmException pe) { System.out.println("Epm Exception: "+pe.message()); }
		catch (Exception e) { }
		return new EpmRateCounter();
	} // end RateCounter()
	public static EpmRateCounter RateCounter(String epmObjRefName) { return Epm.RateCounter((EpmGroup)null,epmObjRefName); }
	public static EpmRateCounter RateCounter(Class c, String epmObjRefName) { return Epm.RateCounter(getPrefix(c)+epmObjRefName); }

	/**
	Various calls for defining and accessing load data.
	**/
	public static EpmLoad Load(EpmGroup group, String epmObjRefName) {
		EpmLoad epmLoadObj=null;
		try {
			if (group != null) epmLoadObj=(EpmLoad)getEpmRef(EpmLoad.class,(group.getName()+"."+epmObjRefName),group);
			else epmLoadObj=(EpmLoad)getEpmRef(EpmLoad.class,epmObjRefName,null);
			return epmLoadObj;
		}
		catch (ClassCastException ce) { }
		catch (EpmException pe) { System.out.println("Epm Exception: "+pe.message()); }
		catch (Exception e) { }
		return new EpmLoad();
	} // end Load()
	public static EpmLoad Load(String epmObjRefName) { return Epm.Load((EpmGroup)null,epmObjRefName); }
	public static EpmLoad Load(Class c, String epmObjRefName) { return Epm.Load(getPrefix(c)+epmObjRefName); }

	/**
	Various calls for defining and accessing double load data.
	**/
	public static EpmDoubleLoad DoubleLoad(EpmGroup group, String epmObjRefName) {
		EpmDoubleLoad epmDoubleLoadObj=null;
		try {
			if (group != null) epmDoubleLoadObj=(EpmDoubleLoad)getEpmRef(EpmDoubleLoad.class,(group.getName()+"."+epmObjRefName),group);
			else epmDoubleLoadObj=(EpmDoubleLoad)getEpmRef(EpmDoubleLoad.class,epmObjRefName,null);
			return epmDoubleLoadObj;
		}
		catch (ClassCastException ce) { }
		catch (EpmException pe) { System.out.println("Epm Exception: "+pe.message()); }
		catch (Exception e) { }
		return new EpmDoubleLoad();
	} // end DoubleLoad()
	public static EpmDoubleLoad DoubleLoad(String epmObjRefName) { return Epm.DoubleLoad((EpmGroup)null,epmObjRefName); }
	public static EpmDoubleLoad DoubleLoad(Class c, String epmObjRefName) { return Epm.DoubleLoad(getPrefix(c)+epmObjRefName); }

	/**
	Various calls for defining and accessing group data.
	**/
	public static EpmGroup Group(EpmGroup parentGroup, String epmObjRefName) {
		EpmGroup epmGroupObj=null;
		try {
			// A top-level group is registered with allRoots as its parent, which is how it joins
			// the "allRoots" tree. While the static initializer is still building allRoots itself,
			// the field is null, so the root group is registered with no parent.
			if (parentGroup != null) epmGroupObj=(EpmGroup)getEpmRef(EpmGroup.class,(parentGroup.getName()+"."+epmObjRefName),parentGroup);
			else epmGroupObj=(EpmGroup)getEpmRef(EpmGroup.class,epmObjRefName,allRoots);
			return epmGroupObj;
		}
		catch (ClassCastException ce) { }
		catch (EpmException pe) { System.out.println("Epm Exception: "+pe.message()); }
		catch (Exception e) { }
		// Same fallback as Data: a new group from the no-arg constructor, reached only when an
		// exception was thrown.
		return new EpmGroup();
	} // end Group()
	public static EpmGroup Group(String epmObjRefName) { return Epm.Group((EpmGroup)null,epmObjRefName); }
	/**
	 * The package prefix only changes the group's name; the group is still top-level, under
	 * allRoots.
	 */
	public static EpmGroup Group(Class c, String epmObjRefName) { return Epm.Group(getPrefix(c)+epmObjRefName); }

	/**
	Various calls for defining and accessing views.
	**/
	public static EpmView View(EpmGroup parentGroup, String epmObjRefName) {
		EpmView epmViewObj=null;
		try {
			// For a view, the group only contributes its name as a prefix. The parent argument is
			// null in both branches, so a view never becomes a child of that group. It is
			// collected only through allViews.add below.
			if (parentGroup != null) epmViewObj=(EpmView)getEpmRef(EpmView.class,(parentGroup.getName()+"."+epmObjRefName),null);
			else epmViewObj=(EpmView)getEpmRef(EpmView.class,epmObjRefName,null);
			// Every view is collected in allViews, whatever prefix it was named with. If getEpmRef
			// returns null, nothing is added and null goes back to the caller. While the static
			// initializer is still building allViews itself, the field is null and that view is
			// registered without being added to itself.
			if (epmViewObj != null && allViews != null) allViews.add(epmViewObj);
			return epmViewObj;
		}
		catch (ClassCastException ce) { }
		catch (EpmException pe) { System.out.println("Epm Exception: "+pe.message()); }
		catch (Exception e) { }
		// On this fallback path allViews.add is never called, so the returned view is not in
		// allViews.
		return new EpmView();
	} // end View()
	public static EpmView View(String epmObjRefName) { return Epm.View((EpmGroup)null,epmObjRefName); }
	/**
	 * The package prefix only changes the view's name; the view is still collected in allViews.
	 */
	public static EpmView View(Class c, String epmObjRefName) { return Epm.View(getPrefix(c)+epmObjRefName); }

	/**
	Various calls for defining and accessing aggregates.
	**/
	public static EpmAggregate Aggregate(EpmGroup group, String epmObjRefName) {
		EpmAggregate epmAggregateObj=null;
		try {
			if (group != null) epmAggregateObj=(EpmAggregate)getEpmRef(EpmAggregate.class,(group.getName()+"."+epmObjRefName),group);
			else epmAggregateObj=(EpmAggregate)getEpmRef(EpmAggregate.class,epmObjRefName,null);
			return epmAggregateObj;
		}
		catch (ClassCastException ce) { }
		catch (EpmException pe) { System.out.println("Epm Exception: "+pe.message()); }
		catch (Exception e) { }
		return new EpmAggregate();
	} // end Aggregate()
	public static EpmAggregate Aggregate(String epmObjRefName) { return Epm.Aggregate((EpmGroup)null,epmObjRefName); }
	public static EpmAggregate Aggregate(Class c, String epmObjRefName) { return Epm.Aggregate(getPrefix(c)+epmObjRefName); }

	/**
	Various calls for defining and accessing memory data.
	**/
	public static EpmMemData MemData(EpmGroup group, String epmObjRefName) {
		EpmMemData epmMemDataObj=null;
		try {
			if (group != null) epmMemDataObj=(EpmMemData)getEpmRef(EpmMemData.class,(group.getName()+"."+epmObjRefName),group);
			else epmMemDataObj=(EpmMemData)getEpmRef(EpmMemData.class,epmObjRefName,null);
			return epmMemDataObj;
		}
		catch (ClassCastException ce) { }
		catch (EpmException pe) { System.out.println("Epm Exception: "+pe.message()); }
		catch (Exception e) { }
		return new EpmMemData();
	} // end MemData()
	public static EpmMemData MemData(String epmObjRefName) { return Epm.MemData((EpmGroup)null,epmObjRefName); }
	public static EpmMemData MemData(Class c, String epmObjRefName) { return Epm.MemData(getPrefix(c)+epmObjRefName); }

	/**
	Various calls for defining and accessing Ext Int data.
	**/
	public static EpmExternalIntData ExternalIntData(EpmGroup group, String epmObjRefName, EpmExternalIntValue proxy) {
		EpmExternalIntData retVal = null;
		Object objVal = null;
		try {
			if (group != null) objVal = getEpmRef(EpmExternalIntData.class,(group.getName()+"."+epmObjRefName),group);
			else objVal=getEpmRef(EpmExternalIntData.class,epmObjRefName,null);
			// A name registered under another type fails this cast before setProxy, so the
			// registered object is left untouched. A null from getEpmRef fails at setProxy with a
			// NullPointerException, which the catch below drops.
			retVal = (EpmExternalIntData)objVal;
			retVal.setProxy(proxy);
			// the registered reference gets the proxy; the caller always receives a new instance
		} 
		catch (ClassCastException ce) { }
		catch (EpmException pe) { System.out.println("Epm Exception: "+pe.message()); }
		catch (Exception e) { }
		
		// This line is reached on success and on every caught failure, so the result does not tell
		// the caller whether registration worked.
		return new EpmExternalIntData(proxy);
	} // end ExternalIntData()
	public static EpmExternalIntData ExternalIntData(String epmObjRefName,EpmExternalIntValue proxy) { return Epm.ExternalIntData((EpmGroup)null,epmObjRefName,proxy); }
	public static EpmExternalIntData ExternalIntData(Class c, String epmObjRefName,EpmExternalIntValue proxy) { return Epm.ExternalIntData(getPrefix(c)+epmObjRefName,proxy); }

	/**
	Various calls for defining and accessing Ext Long data.
	**/
	public static EpmExternalLongData ExternalLongData(EpmGroup group, String epmObjRefName, EpmExternalLongValue proxy) {
		EpmExternalLongData retVal = null;
		Object objVal = null;
		try {
			if (group != null) objVal = getEpmRef(EpmExternalLongData.class,(group.getName()+"."+epmObjRefName),group);
			else objVal=getEpmRef(EpmExternalLongData.class,epmObjRefName,null);
			retVal = (EpmExternalLongData)objVal;
			// A name registered under another type fails this cast before setProxy. A null from
			// getEpmRef fails at setProxy, and the catch below drops it.
			retVal.setProxy(proxy);
			// the registered reference gets the proxy; the caller always receives a new instance
		} 
		catch (ClassCastException ce) { }
		catch (EpmException pe) { System.out.println("Epm Exception: "+pe.message()); }
		catch (Exception e) { }
		
		// Reached whether or not registration worked, so the result does not tell the caller which
		// happened.
		return new EpmExternalLongData(proxy);
	} // end ExternalLongData()
	public static EpmExternalLongData ExternalLongData(String epmObjRefName,EpmExternalLongValue proxy) { return Epm.ExternalLongData((EpmGroup)null,epmObjRefName,proxy); }
	public static EpmExternalLongData ExternalLongData(Class c, String epmObjRefName,EpmExternalLongValue proxy) { return Epm.ExternalLongData(getPrefix(c)+epmObjRefName,proxy); }

	/**
	Various calls for defining and accessing Ext Double data.
	**/
	public static EpmExternalDoubleData ExternalDoubleData(EpmGroup group, String epmObjRefName, EpmExternalDoubleValue proxy) {
		EpmExternalDoubleData retVal = null;
		Object objVal = null;
		try {
			if (group != null) objVal = getEpmRef(EpmExternalDoubleData.class,(group.getName()+"."+epmObjRefName),group);
			else objVal=getEpmRef(EpmExternalDoubleData.class,epmObjRefName,null);
			retVal = (EpmExternalDoubleData)objVal;
			// A name registered under another type fails this cast before setProxy. A null from
			// getEpmRef fails at setProxy, and the catch below drops it.
			retVal.setProxy(proxy);
			// the registered reference gets the proxy; the caller always receives a new instance
		} 
		catch (ClassCastException ce) { }
		catch (EpmException pe) { System.out.println("Epm Exception: "+pe.message()); }
		catch (Exception e) { }
		
		// Reached whether or not registration worked, so the result does not tell the caller which
		// happened.
		return new EpmExternalDoubleData(proxy);
	} // end ExternalDoubleData()
	public static EpmExternalDoubleData ExternalDoubleData(String epmObjRefName,EpmExternalDoubleValue proxy) { return Epm.ExternalDoubleData((EpmGroup)null,epmObjRefName,proxy); }
	public static EpmExternalDoubleData ExternalDoubleData(Class c, String epmObjRefName,EpmExternalDoubleValue proxy) { return Epm.ExternalDoubleData(getPrefix(c)+epmObjRefName,proxy); }

	/**
	Globally disable the use of Epm Data.  This method is not reversible.
	**/
	public static void disableEpm() {
		// Nothing in this class sets the flag back to false.
		disabled=true;
	}

	/**
	Return the global disabled setting
	**/
	public static boolean isDisabled() {
		return disabled;
	}

} // Epm
