import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import org.ini4j.InvalidFileFormatException;
import org.ini4j.Profile;
import org.ini4j.Wini;

/**
 * Thin wrapper over an ini4j Wini. Every mutating method writes the whole file back through
 * store().
 */
public class INIHelper
{
	Wini objIni;

	/**
	 * If the file cannot be read or parsed, the error is only printed and objIni stays null. Any
	 * later call then throws NullPointerException.
	 */
	public INIHelper(String configINI)
	{
		try
		{
			objIni = new Wini(new File(configINI));
		}
		catch (InvalidFileFormatException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/*
	 * @param objSectionValues
	 * - Hashtable of Key-Value Pairs 
	 * @param section
	 * - section in the INI file that needs to be validated
	 * @return
	 * - null if all values match, otherwise a description of the differences
	 */
	public String validateINISettings(Hashtable<String, String> objSectionValues, String section)
	{
		// A key missing from the section reads as null and counts as a mismatch. An empty table
		// returns null, meaning everything matched.
		Set<String> keySet = objSectionValues.keySet();
		Iterator<String> setItr = keySet.iterator();
		String diffStr = "";
		boolean status = true;
		while (setItr.hasNext())
		{
			String keyName = setItr.next();
			String actualValue = objIni.get(section, keyName);
			String expectedValue = objSectionValues.get(keyName);
			if (!expectedValue.equals(actualValue))
			{
				diffStr = diffStr + "  Expected: " + expectedValue + " and Actual: " + actualValue;
				status = false;
			}
		}
		if (status)
			return null;
		else
			return diffStr;
	}

	/*
	 * This method allows modifying any of the keys of the INI file
	 * and stores the file.
	 * @param section
	 * - the section that has the key to be modified
	 * @param key
	 * - the key that needs to be modified
	 * @param value
	 * - value to set
	 */
	public void setINIKeyValue(String section, String key, String value) throws IOException
	{
		// The section must already exist. A missing one comes back as null, and put then throws
		// NullPointerException.
		Profile.Section IniSection = objIni.get(section);
		IniSection.put(key, value);
		objIni.store();
	}

	/*
	 * @param section
	 * - section value of the INI file
	 * @param key
	 * - Key of the INI files section whose value needs to be returned
	 */
	public String getINIKeyValue(String section, String key)
	{
		Profile.Section IniSection = objIni.get(section);
		if(IniSection == null)
			return null;
		return IniSection.get(key);
	}
	
	
	public Vector<String> getAllSections()
	{
		Vector<String> sectionsVec = new Vector<String>();
		
		Set<String> sectionNames = objIni.keySet();

		Iterator<String> iterator = sectionNames.iterator();

		while (iterator.hasNext())
		{
			sectionsVec.add(iterator.next());
		}
		
		return sectionsVec;
	}
	
	
	/*
	 * @Description - Returns all the sections of the INI file that start with the prefix string
	 * @param prefix
	 * - Prefix or starting string of the section names 
	 */
	
	public Vector<String> getAllSections(String prefix)
	{
		// The match is case-sensitive, and an empty prefix selects every section.
		Vector<String> sectionsVec = new Vector<String>();
		
		Set<String> sectionNames = objIni.keySet();

		Iterator<String> iterator = sectionNames.iterator();

		while (iterator.hasNext())
		{
			String section = iterator.next();
			//validate if section starts with the prefix
			if(section.indexOf(prefix) == 0)
				sectionsVec.add(section);
		}
		
		return sectionsVec;
	}
	
	/**
	 * Removes the given key from the given section and stores the file.
	 *
	 */
	public void removeKey(String sectionName, String keyName) throws IOException
	{
		Profile.Section IniSection = objIni.get(sectionName);
		IniSection.remove(keyName);
		objIni.store();
	}
	
	public void addKey(String sectionName, String keyName, String valueForTheKey) throws IOException
	{
		Profile.Section IniSection = objIni.get(sectionName);
		// Unlike put in setINIKeyValue, add keeps any existing value for the key and appends
		// another. The section must already exist.
		IniSection.add(keyName, valueForTheKey);
		objIni.store();
	}
	
	
	/**
	 * 
	 * @param sectionName
	 * - Section whose key-value pairs needs to be returned.
	 * @return
	 * - HashMap with Key-Value of the given Section. 
	 */
	public HashMap<String,String> getKeyValuePairs(String sectionName)
	{
		HashMap<String, String> entriesList = new HashMap<String, String>();
		Profile.Section iniSection = objIni.get(sectionName);
		// A missing section gives null; an existing empty section gives an empty map.
		if(iniSection == null)
			return null;
		Set<String> keySet = iniSection.keySet();
		Iterator<String> setItr = keySet.iterator();
		while (setItr.hasNext())
		{
			String keyName = setItr.next();
			String keyValue = objIni.get(sectionName, keyName);
			entriesList.put(keyName, keyValue);
		}
		return entriesList;
	}
	
	public HashSet<String> getKeyValues(String sectionName)
	{
		HashSet<String> entriesList = new HashSet<>();
		Profile.Section iniSection = objIni.get(sectionName);
		if(iniSection == null)
			return null;
		Set<String> keySet = iniSection.keySet();
		Iterator<String> setItr = keySet.iterator();
		while (setItr.hasNext())
		{
			String keyName = setItr.next();
			entriesList.add(keyName);
		}
		return entriesList;
	}

	public static void main(String[] args)
	{

	}
}
