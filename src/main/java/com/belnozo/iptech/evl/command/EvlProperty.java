/*
 * Holds one engine property: an id, an instance index and a value typed as int, string or
 * undefined. The constructors set the type to match the value given, and the value setters keep
 * type, intVal and stringVal consistent, so only one value field is meaningful at a time.
 */
package com.belnozo.iptech.evl.command;

/**
 * EVL property primary used by Set/Get properties
 * 
 */
public class EvlProperty {

	public static final int PROPERTY_TYPE_UNDEFINED = 0;
	public static final int PROPERTY_TYPE_INT = 1;
	public static final int PROPERTY_TYPE_STRING = 2;
	/**
	 * Marks that no instance is given; every constructor without an instance argument uses it.
	 */
	public static final short PROPERTY_INSTANCE_UNDEFINED = -1;

	private int id;
	private int type;
	private int intVal;
	private String stringVal;
	private short instanceIndex;

	/**
	 * @param ID of the property
	 * @param index of the property
	 */
	public EvlProperty(int id, short instance) {
		// The overload chosen depends on the second argument's static type. new EvlProperty(7,
		// (short) 2) selects this constructor and leaves the value undefined, while new
		// EvlProperty(7, 2) selects the int-value one.
		this.id = id;
		this.instanceIndex = instance;

		this.type = PROPERTY_TYPE_UNDEFINED;
		intVal = 0;
		stringVal = null;
	}

	/** 
	 * @param ID of the property
	 */
	public EvlProperty(int id) {
		this(id, PROPERTY_INSTANCE_UNDEFINED);
	}

	/** 
	 * @param ID of the property
	 * @param Value of the property
	 * @param index of the property
	 */
	public EvlProperty(int id, int value, short instance) {
		this(id, instance);

		this.type = PROPERTY_TYPE_INT;
		this.intVal = value;
	}
	/** 
	 * @param ID of the property
	 * @param Value of the property
	 */
	public EvlProperty(int id, int value) {
		this(id, value, PROPERTY_INSTANCE_UNDEFINED);
	}

	/** 
	 * @param ID of the property
	 * @param Value of the property
	 * 
	 */
	public EvlProperty(int id, String value) {
		this(id, value, PROPERTY_INSTANCE_UNDEFINED);
	}

	/** 
	 * @param ID of the property
	 * @param Value of the property
	 * @param index of the property
	 */
	public EvlProperty(int id, String value, short instance) {
		this(id, instance);

		this.type = PROPERTY_TYPE_STRING;
		this.stringVal = value;
	}

	/** 
	 * @return property ID
	 */
	public int GetId() {
		return id;
	}

	/** 
	 * @param property ID
	 */
	public void SetId(int id) {
		this.id = id;
	}

	/** 
	 * @return type of property value
	 * @see PROPERTY_TYPE_INT
	 */
	public int GetType() {
		return type;
	}

	/** 
	 * @return int value of the property
	 */
	public int GetIntVal() {
		return intVal;
	}

	/** 
	 * @param intVal of the property
	 */
	public void SetIntVal(int val) {

		this.intVal = val;
		// Setting an int clears any string, so equals and toString see only the int.
		this.stringVal = null;

		this.type = PROPERTY_TYPE_INT;
	}

	/** 
	 * @return String value of the property
	 */
	public String GetStringVal() {
		return stringVal;
	}

	/** 
	 * @param StringVal of the property
	 */
	public void SetStringVal(String val) {
		// A null string makes the property undefined. For example, SetIntVal(5) followed by
		// SetStringVal(null) leaves type 0, intVal 0 and stringVal null.
		this.intVal = 0;
		this.stringVal = val;

		if(stringVal != null)
			this.type = PROPERTY_TYPE_STRING;
		else
			this.type = PROPERTY_TYPE_UNDEFINED;
	}

	/** 
	 * @return Instance value of the property
	 */
	public short GetInstance() {
		return instanceIndex;
	}

	/** 
	 * @param instanceIndex of the property
	 */
	public void SetInstance(short instanceIndex) {
		this.instanceIndex = instanceIndex;
	}

	@Override
	public String toString() {
		// The type picks the format. new EvlProperty(7, 3) prints "ID: 7, Val: 3" and new
		// EvlProperty(7) prints "ID: 7 UNDEFINED"; the instance index is never printed.
		if(type == PROPERTY_TYPE_STRING) {
			return "ID: " + id + ", Val: " + GetStringVal();
		}
		else if(type == PROPERTY_TYPE_INT) {
			return "ID: " + id + ", Val: " + GetIntVal();
		}
		else {
			return "ID: " + id + " UNDEFINED";
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		EvlProperty other = (EvlProperty) obj;
		if (id != other.id)
			return false;
		if (instanceIndex != other.instanceIndex)
			return false;
		if (type != other.type)
			return false;
		if (intVal != other.intVal)
			return false;
		if (stringVal == null) {
			if (other.stringVal != null)
				return false;
		} else if (!stringVal.equals(other.stringVal))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Mixes the same five fields that equals compares, so equal objects get equal hashes. A
		// property must not be changed while it is stored as a hash key.
		final int prime = 31;
		int result = 1;
		result = prime * result + id;
		result = prime * result + intVal;
		result = prime * result + ((stringVal == null) ? 0 : stringVal.hashCode());
		result = prime * result + type;
		result = prime * result + instanceIndex;
		return result;
	}
}
