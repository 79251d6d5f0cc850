package com.ibm.ejs.jts.tran;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.util.Vector;

/**
 * An abstract class which provides methods to support
 * property management.
 */
abstract class EventProperty extends EventRecover
{
  private static final TraceComponent tc =
    Tr.register(EventProperty.class);

  EventProperty(Tran service,Trec parent)
  {
    super(service,parent);
  }

  private static PropertyKey makeKey(Tran service,int tag)
  {
    // Every internal key is two bytes: a zero, then the tag's low byte. ABORT_FORMAT (128) becomes
    // {0, -128} because Java bytes are signed, so readers must mask the second byte with 0xff.
    byte[] tagBytes = { 0, (byte)tag };
    return service.createPropertyKey(tagBytes);
  }

  /**
   * Create all of the internal PropertyKey and PropertyValue instances
   * required by the service.
   *
   * @param service current instance of the service.
   */
  static void init(Tran service)
  {
    service.abortDataConstants.ABORT_SOURCE = makeKey(service,EventPropertyTag.ABORT_SOURCE);
    service.abortDataConstants.ABORT_FORMAT = makeKey(service,EventPropertyTag.ABORT_FORMAT);
    service.abortDataConstants.ABORT_DATA_KEY = makeKey(service,EventPropertyTag.ABORT_DATA);
    // The abort data value holds the same two bytes as ABORT_DATA_KEY.
    service.abortDataConstants.ABORT_DATA_VALUE =
      service.createPropertyValue(service.abortDataConstants.ABORT_DATA_KEY.getContents());

    final PropertyKeyConstants propertyKeyConstants = service.propertyKeyConstants;
    propertyKeyConstants.GLOBAL_IDENTIFIER =
      makeKey(service,EventPropertyTag.GLOBAL_IDENTIFIER);
    propertyKeyConstants.APPLICATION_PROPERTIES =
      makeKey(service,EventPropertyTag.APPLICATION_PROPERTIES);
    propertyKeyConstants.SYSTEM_PROPERTIES =
      makeKey(service,EventPropertyTag.SYSTEM_PROPERTIES);
    propertyKeyConstants.DIRECT_PARTICIPANT_LIST =
      makeKey(service,EventPropertyTag.DIRECT_PARTICIPANT_LIST);
    propertyKeyConstants.INDIRECT_PARTICIPANT_LIST =
      makeKey(service,EventPropertyTag.INDIRECT_PARTICIPANT_LIST) ;
    propertyKeyConstants.FAMILY_PARTICIPANT_LIST =
      makeKey(service,EventPropertyTag.FAMILY_PARTICIPANT_LIST) ;
    propertyKeyConstants.BEGINNER_APPLICATION =
      makeKey(service,EventPropertyTag.BEGINNER_APPLICATION);
    propertyKeyConstants.FAMILY_BEGIN_TIME =
      makeKey(service,EventPropertyTag.FAMILY_BEGIN_TIME);
  }

  /**
   * Return the property values for the system property which has the supplied
   * key.
   *
   * @param tag byte containing the key for the property.
   * @param securityFlags int indicating the security aspects of the property.
   */
  final PropertyValue[] event_AutomaticPropertyValue(byte tag,int securityFlags)
  {
    Tr.entry(tc,"event_AutomaticPropertyValue",this);

    final Vector values = new Vector();

    //
    // Only requests without security flags are supported.

    if(securityFlags != 0)
      return null;

    // Tags with no case here (the abort tags, NONE, unknown values) fall through and return an
    // empty array.
    switch(tag)
    {

    case EventPropertyTag.GLOBAL_IDENTIFIER :
      final TrBuff messageData = new TrBuff();
      // The global identifier is packed with isMessageData cleared before its bytes are wrapped as
      // the single value.
      messageData.isMessageData = false;
      packIndividualGlobalIdentifier(messageData);
      values.addElement(service.createPropertyValue(messageData.contents()));
    break;

    //
    // Adding all of the keys for the application properties to the
    // returned result.

    case EventPropertyTag.APPLICATION_PROPERTIES :
      // The property keys themselves are returned as values, not the values stored under them.
      final PropertyKey[] keys = propertyList.list();
      for(int i=0;i<keys.length;i++)
        values.addElement(keys[i]);
    break;

    //
    // Adding keys for each of the system properties which are known
    // to the service.

    case EventPropertyTag.SYSTEM_PROPERTIES :
      // All eleven system keys are returned in this fixed order, including FAMILY_BEGIN_TIME.
      final PropertyKeyConstants propertyKeyConstants = service.propertyKeyConstants;
      values.addElement(service.abortDataConstants.ABORT_SOURCE);
      values.addElement(service.abortDataConstants.ABORT_FORMAT);
      values.addElement(service.abortDataConstants.ABORT_DATA_KEY);
      values.addElement(propertyKeyConstants.GLOBAL_IDENTIFIER);
      values.addElement(propertyKeyConstants.APPLICATION_PROPERTIES);
      values.addElement(propertyKeyConstants.SYSTEM_PROPERTIES);
      values.addElement(propertyKeyConstants.DIRECT_PARTICIPANT_LIST);
      values.addElement(propertyKeyConstants.INDIRECT_PARTICIPANT_LIST);
      values.addElement(propertyKeyConstants.FAMILY_PARTICIPANT_LIST);
      values.addElement(propertyKeyConstants.BEGINNER_APPLICATION);
      values.addElement(propertyKeyConstants.FAMILY_BEGIN_TIME);
    break;

    //
    // Adding the applications which directly participated in the transaction
    // to the result.

    case EventPropertyTag.DIRECT_PARTICIPANT_LIST :
      for(int i=0;i<siteList.list.length;i++)
      {
        final SiteData siteData = siteList.list[i];
        if(siteData.isDirectParticipant())
          values.addElement(siteData.applId);
      }
    break;

    //
    // Adding the applications which had indirectly participated in the
    // transaction to the result.

    case EventPropertyTag.INDIRECT_PARTICIPANT_LIST :
      for(int i=0;i<siteList.list.length;i++)
      {
        final SiteData siteData = siteList.list[i];
        if(siteData.isIndirectParticipant())
          values.addElement(siteData.applId);
      }
    break;

    //
    // Adding every application in the top ancestor's site list.

    case EventPropertyTag.FAMILY_PARTICIPANT_LIST :
      // Participants are read from the top ancestor, so every member of a family reports the same
      // list.
      for(int i=0;i<topAncestor().siteList.list.length;i++)
        values.addElement(topAncestor().siteList.list[i].applId);
    break;

    //
    // Gets the beginner of this family.

    case EventPropertyTag.BEGINNER_APPLICATION :
      if(isBeginner)
        values.addElement(ourApplId());
      else
        values.addElement(getBeginner());
    break;

    ///////////////////////////
    // Family Begin Time Property
    ///////////////////////////
    case EventPropertyTag.FAMILY_BEGIN_TIME:
    {
	// Until a begin time has been added, this property yields an empty array rather than a null
	// entry.
	if (family.familyBeginTime != null ) {
	    values.addElement(service.createPropertyValue(family.familyBeginTime));
	}
    }
    break;
    ///////////////////////////
    // Family Begin Time Property
    ///////////////////////////


    } // switch(tag) {

    //
    // Changing the results vector into a real PropertyValue[] array.

    final int valuesLength = values.size();
    // Every element added above must be a UserDefinedByteArray or this cast throws
    // ClassCastException; each one is rewrapped as a new PropertyValue with the same contents.
    final PropertyValue[] result = new PropertyValue[valuesLength];
    for(int i=0;i<valuesLength;i++)
    {
      UserDefinedByteArray value = (UserDefinedByteArray)values.elementAt(i);
      result[i] = service.createPropertyValue(value.getContents());
    }

    return result;
  }

  /**
   * Only FAMILY_BEGIN_TIME may be set; any other key returns false and changes nothing. The key
   * must be at least two bytes long, and only its second byte is examined.
   */
  final boolean event_SystemPropertyAdd(PropertyKey key,PropertyValue value)
  {
    Tr.entry(tc,"event_SystemPropertyAdd",this);

    final byte[] tag = key.getContents();

    switch(tag[1])
    {

    ///////////////////////////
    // Family Begin Time Property
    ///////////////////////////
    case EventPropertyTag.FAMILY_BEGIN_TIME:
    {
	family.familyBeginTime = value.getContents();
    }
    return true;
    ///////////////////////////
    // Family Begin Time Property
    ///////////////////////////

    default:
      return false;

    }
  }

  /**
   * Packs the current set of family system properties onto the supplied
   * buffer.
   * @param buffer TrBuff containing the data to pack.
   */
  final void event_FamilyPropertyPack(TrBuff buffer)
  {
    Tr.entry(tc,"event_FamilyPropertyPack",this);

    ///////////////////////////
    // Family Begin Time Property
    ///////////////////////////
    if (family.familyBeginTime != null)
    {
	final byte[] tag = { 0,(byte)EventPropertyTag.FAMILY_BEGIN_TIME };
	// Record 18 is followed by the two-byte tag and the raw begin-time bytes. Nothing is packed
	// when no begin time is set.
	buffer.packItem(18);
	buffer.packBytes(tag);
	buffer.packBytes(family.familyBeginTime);

    }
    ///////////////////////////
    // Family Begin Time Property
    ///////////////////////////
  }

  /**
   * Searches the current service for transactions/families which match
   * the key/value pair supplied.
   * @param service current instance of the service.
   * @param tag int containing the system property tag to search on.
   * @param securityFlags int containing the security flags relevant to the search.
   * @param value PropertyValue
   * @return TrecInterface[] array of the results, or null if security flags are set.
   */
  static TrecInterface[] event_AutomaticPropertySearch(Tran service, int tag,
    int securityFlags,final PropertyValue value)
  {
    //
    // Only searches without security flags are supported.

    if(securityFlags != 0)
      return null;

    final Vector results = new Vector();

    switch(tag)
    {

      case EventPropertyTag.GLOBAL_IDENTIFIER :
      {
        // A match requires the value to hold exactly one global identifier with no bytes left
        // over. The family is unlocked whether or not it matched, and an UnpackFailure leaves the
        // result empty.
        TrBuffUnpack buff = new TrBuffUnpack(value.getContents(),service,null,false);
        try
        {
          Trec family = service.unpackGlobalIdentifier(buff);
          if(buff.isEmpty())
            results.addElement(family);
          (family).unlockFamily();
        }
        catch(UnpackFailure fail) { }
      }
      break;

      case EventPropertyTag.APPLICATION_PROPERTIES :
      {
        PropertyKey key = service.createPropertyKey(value.getContents());
        service.forallTransactions(results,key,new Tran.TrecIterator()
        {
          public void execute(Trec family,Object results,Object iteratorData)
          {
            final PropertyKey key = (PropertyKey)iteratorData;
            if(family.propertyList.isPresent(key))
              ((Vector)results).addElement(family);
          }
        });
      }
      break;

      case EventPropertyTag.SYSTEM_PROPERTIES :
      {
        byte[] contents = value.getContents();

        // The value must be exactly a two-byte internal key, {0, tag}; anything else yields an
        // empty result.
        if(contents.length != 2 || contents[0] != 0)
          break;

        // The mask turns the signed byte back into the tag, so {0, -128} matches ABORT_FORMAT
        // (128).
        switch(0x00ff & contents[1])
        {

          //
          // All of these keys exist by default in all families, so we
          // simply return all transaction families.

          case EventPropertyTag.ABORT_SOURCE:
          case EventPropertyTag.ABORT_FORMAT:
          case EventPropertyTag.ABORT_DATA:
          case EventPropertyTag.GLOBAL_IDENTIFIER:
          case EventPropertyTag.APPLICATION_PROPERTIES:
          case EventPropertyTag.SYSTEM_PROPERTIES:
          case EventPropertyTag.DIRECT_PARTICIPANT_LIST:
          case EventPropertyTag.INDIRECT_PARTICIPANT_LIST:
          case EventPropertyTag.FAMILY_PARTICIPANT_LIST:
          case EventPropertyTag.BEGINNER_APPLICATION:
          {
            // Every listed key exists in every family, so the full transaction list is returned
            // directly. FAMILY_BEGIN_TIME is not listed and gets an empty result.
            return service.listTransactions();
          }

          default :
            break;

        } // switch contents[1] (which sysprop)

      } // case SYSTEM_PROPERTIES
      break;

      case EventPropertyTag.DIRECT_PARTICIPANT_LIST :
      {

        Application key = service.createApplication(value.getContents());
        service.forallTransactions(results,key,new Tran.TrecIterator()
        {
          public void execute(Trec family,Object results,Object iteratorData)
          {
            final Application compValue = (Application)iteratorData;
            final SiteData siteData = family.siteList.lookup(compValue);

            if(siteData != null && siteData.isDirectParticipant())
               ((Vector)results).addElement(family);
          }
        });

      }
      break;

      case EventPropertyTag.INDIRECT_PARTICIPANT_LIST :
      {
        Application key = service.createApplication(value.getContents());
        service.forallTransactions(results,key,new Tran.TrecIterator()
        {
          public void execute(Trec family,Object results,Object iteratorData)
          {
            final Application compValue = (Application)iteratorData;
            final SiteData siteData = family.siteList.lookup(compValue);
            if(siteData != null && siteData.isIndirectParticipant())
              ((Vector)results).addElement(family);
          }
        });
      }
      break;

      // Families whose top ancestor's site list contains the application.

      case EventPropertyTag.FAMILY_PARTICIPANT_LIST:
      {
        Application key = service.createApplication(value.getContents());
        service.forallTransactions(results,key,new Tran.TrecIterator()
        {
          public void execute(Trec family,Object results,Object iteratorData)
          {
            Application compValue = (Application)iteratorData;
            if(family.topAncestor().siteList.lookup(compValue) != null)
              ((Vector)results).addElement(family);
          }
        });
      }
      break;

      // Retrieves a list of _families_ whose beginner equals the
      // value parameter.

      case EventPropertyTag.BEGINNER_APPLICATION:
      {
        Application key = service.createApplication(value.getContents());
        service.forallTransactions(results,key,new Tran.TrecIterator()
        {
          public void execute(Trec family,Object results,Object iteratorData)
          {
            Application compValue = (Application)iteratorData;
            // Beginners are compared by reference, so only the same Application instance matches,
            // not an equal one.
            if(family.getBeginner() == compValue)
              ((Vector)results).addElement(family);
          }
        });
      }
      break;

    } // switch(tag) {

    //
    // Changing the results vector into a real TrecInterface[] array.

    int size = results.size();
    TrecInterface[] result = new TrecInterface[size];
    for(int i=0;i<size;i++)
      result[i] = (TrecInterface)results.elementAt(i);

    return result;
  }

  //------------------------------------------------------------------------
  /**
    * Interface which contains tag values for abort properties and
    * automatic properties.
    */
  interface EventPropertyTag
  {
    int GLOBAL_IDENTIFIER = 1;
    int ABORT_SOURCE = 2;
    int ABORT_DATA = 3;
    int APPLICATION_PROPERTIES = 4;
    int SYSTEM_PROPERTIES = 5;
    int DIRECT_PARTICIPANT_LIST = 6;
    int INDIRECT_PARTICIPANT_LIST = 7;
    int FAMILY_PARTICIPANT_LIST = 8;
    int BEGINNER_APPLICATION = 9;
    int FAMILY_BEGIN_TIME = 10;
    int ABORT_FORMAT = 128;
    int NONE = 0;
  }

  //------------------------------------------------------------------------

}
