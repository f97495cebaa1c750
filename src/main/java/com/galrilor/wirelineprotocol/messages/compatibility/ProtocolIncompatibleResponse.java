/*
 * Holds a reply describing a protocol version mismatch as a Thrift struct: the client's version,
 * the lowest and highest supported versions, and three strings for server software version, build
 * info and an error message. The three ints record presence in a bit field, while the strings
 * count as present when non-null. read and write pass through scheme(), which picks either the
 * tagged standard scheme or the positional tuple scheme from the protocol. The standard scheme
 * checks the int presence bits after reading, then calls validate for the strings. Java
 * serialization is sent through the same write and read using the compact protocol.
 */
package com.galrilor.wirelineprotocol.messages.compatibility;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.thrift.EncodingUtils;
import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.TFieldRequirementType;
import org.apache.thrift.meta_data.FieldMetaData;
import org.apache.thrift.meta_data.FieldValueMetaData;
import org.apache.thrift.protocol.TCompactProtocol;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolException;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TTupleProtocol;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.scheme.IScheme;
import org.apache.thrift.scheme.SchemeFactory;
import org.apache.thrift.scheme.StandardScheme;
import org.apache.thrift.scheme.TupleScheme;
import org.apache.thrift.transport.TIOStreamTransport;

/**
 * Communicates incompatible protocol versions
 */
public class ProtocolIncompatibleResponse
		implements
			TBase<ProtocolIncompatibleResponse, ProtocolIncompatibleResponse._Fields>,
			Serializable,
			Cloneable,
			Comparable<ProtocolIncompatibleResponse> {
	/**
	 * Struct name given to writeStructBegin by the standard scheme; the tuple scheme never writes
	 * it.
	 */
	private static final TStruct STRUCT_DESC = new TStruct("ProtocolIncompatibleResponse");

	/**
	 * Each descriptor pairs a field name with its wire type and numeric id. Ids 1 to 6 must agree
	 * with findByThriftId and the case labels in the standard read, or a written field is skipped
	 * when read back.
	 */
	private static final TField CLIENT_PROTOCOL_VERSION_FIELD_DESC = new TField("clientProtocolVersion",
			TType.I32, (short) 1);
	private static final TField MINIMUM_PROTOCOL_VERSION_FIELD_DESC = new TField("minimumProtocolVersion",
			TType.I32, (short) 2);
	private static final TField MAXIMUM_PROTOCOL_VERSION_FIELD_DESC = new TField("maximumProtocolVersion",
			TType.I32, (short) 3);
	private static final TField SERVER_SOFTWARE_VERSION_FIELD_DESC = new TField("serverSoftwareVersion",
			TType.STRING, (short) 4);
	private static final TField SERVER_BUILD_INFO_FIELD_DESC = new TField("serverBuildInfo", TType.STRING,
			(short) 5);
	private static final TField ERROR_MESSAGE_FIELD_DESC = new TField("errorMessage", TType.STRING, (short) 6);

	/**
	 * Both factories are shared statics, but each getScheme call builds a new scheme object, so no
	 * scheme state carries over between reads or writes.
	 */
	private static final SchemeFactory STANDARD_SCHEME_FACTORY = new ProtocolIncompatibleResponseStandardSchemeFactory();
	private static final SchemeFactory TUPLE_SCHEME_FACTORY = new ProtocolIncompatibleResponseTupleSchemeFactory();

	/**
	 * An int field cannot be null, so its presence is kept in __isset_bitfield rather than in its
	 * value; a 0 here may be either unset or an explicit 0.
	 */
	public int clientProtocolVersion; // required
	public int minimumProtocolVersion; // required
	public int maximumProtocolVersion; // required
	/**
	 * String fields use null to mean unset, and validate rejects null for all three before any
	 * standard write.
	 */
	public String serverSoftwareVersion; // required
	public String serverBuildInfo; // required
	public String errorMessage; // required

	/**
	 * The fields of this structure.
	 */
	public enum _Fields implements TFieldIdEnum {
		/**
		 * Each constant carries the wire id returned by getThriftFieldId and the name used by
		 * findByName; they are declared in id order 1 through 6.
		 */
		CLIENT_PROTOCOL_VERSION((short) 1, "clientProtocolVersion"), MINIMUM_PROTOCOL_VERSION((short) 2,
				"minimumProtocolVersion"), MAXIMUM_PROTOCOL_VERSION((short) 3,
						"maximumProtocolVersion"), SERVER_SOFTWARE_VERSION((short) 4,
								"serverSoftwareVersion"), SERVER_BUILD_INFO((short) 5,
										"serverBuildInfo"), ERROR_MESSAGE((short) 6, "errorMessage");

		/**
		 * Filled once by the static block from every constant, so findByName is a plain map lookup
		 * that returns null for any unknown name.
		 */
		private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

		static {
			for (_Fields field : EnumSet.allOf(_Fields.class)) {
				byName.put(field.getFieldName(), field);
			}
		}

		/**
		 * Find the _Fields constant that matches fieldId, or null if its not
		 * found.
		 */
		public static _Fields findByThriftId(int fieldId) {
			// An unknown id returns null rather than throwing; fieldForId passes that null on to
			// its caller.
			switch (fieldId) {
				case 1 : // CLIENTPROTOCOLVERSION
					return CLIENT_PROTOCOL_VERSION;
				case 2 : // MINIMUMPROTOCOLVERSION
					return MINIMUM_PROTOCOL_VERSION;
				case 3 : // MAXIMUMPROTOCOLVERSION
					return MAXIMUM_PROTOCOL_VERSION;
				case 4 : // SERVERSOFTWAREVERSION
					return SERVER_SOFTWARE_VERSION;
				case 5 : // SERVERBUILDINFO
					return SERVER_BUILD_INFO;
				case 6 : // ERRORMESSAGE
					return ERROR_MESSAGE;
				default :
					return null;
			}
		}

		/**
		 * Find the _Fields constant that matches fieldId, throwing an exception
		 * if it is not found.
		 */
		public static _Fields findByThriftIdOrThrow(int fieldId) {
			// For callers that treat an unknown id as an error; for example, id 7 throws
			// IllegalArgumentException with the message naming field 7.
			_Fields fields = findByThriftId(fieldId);
			if (fields == null)
				throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
			return fields;
		}

		/**
		 * Find the _Fields constant that matches name, or null if its not found.
		 */
		public static _Fields findByName(String name) {
			return byName.get(name);
		}

		private final short _thriftId;
		private final String _fieldName;

		_Fields(short thriftId, String fieldName) {
			_thriftId = thriftId;
			_fieldName = fieldName;
		}

		public short getThriftFieldId() {
			return _thriftId;
		}

		public String getFieldName() {
			return _fieldName;
		}
	}

	// isset id assignments
	private static final int __CLIENTPROTOCOLVERSION_ISSET_ID = 0;
	private static final int __MINIMUMPROTOCOLVERSION_ISSET_ID = 1;
	private static final int __MAXIMUMPROTOCOLVERSION_ISSET_ID = 2;
	/**
	 * One byte holds up to eight presence flags, and bits 0, 1 and 2 are used for the client,
	 * minimum and maximum versions. After the all-values constructor all three bits are set, so
	 * the byte equals 7; after clear it is 0.
	 */
	private byte __isset_bitfield = 0;
	/**
	 * Unmodifiable map from each field to its name, requirement and wire type, registered under
	 * this class with FieldMetaData so generic Thrift code can look the fields up by class.
	 */
	public static final Map<_Fields, FieldMetaData> metaDataMap;

	static {
		// EnumMap keeps entries in the declaration order of _Fields, so iteration follows ids 1 to
		// 6.
		Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
		tmpMap.put(_Fields.CLIENT_PROTOCOL_VERSION,
				new FieldMetaData("clientProtocolVersion", TFieldRequirementType.REQUIRED,
						new FieldValueMetaData(TType.I32)));
		tmpMap.put(_Fields.MINIMUM_PROTOCOL_VERSION,
				new FieldMetaData("minimumProtocolVersion", TFieldRequirementType.REQUIRED,
						new FieldValueMetaData(TType.I32)));
		tmpMap.put(_Fields.MAXIMUM_PROTOCOL_VERSION,
				new FieldMetaData("maximumProtocolVersion", TFieldRequirementType.REQUIRED,
						new FieldValueMetaData(TType.I32)));
		tmpMap.put(_Fields.SERVER_SOFTWARE_VERSION,
				new FieldMetaData("serverSoftwareVersion", TFieldRequirementType.REQUIRED,
						new FieldValueMetaData(TType.STRING)));
		tmpMap.put(_Fields.SERVER_BUILD_INFO, new FieldMetaData("serverBuildInfo", TFieldRequirementType.REQUIRED,
				new FieldValueMetaData(TType.STRING)));
		tmpMap.put(_Fields.ERROR_MESSAGE,
				new FieldMetaData("errorMessage", TFieldRequirementType.REQUIRED, new FieldValueMetaData(TType.STRING)));
		metaDataMap = Collections.unmodifiableMap(tmpMap);
		FieldMetaData.addStructMetaDataMap(ProtocolIncompatibleResponse.class, metaDataMap);
	}

	/**
	 * Leaves ints at 0 with their bits clear and strings null, so write through the standard
	 * scheme throws until all three strings are set.
	 */
	public ProtocolIncompatibleResponse() {}

	public ProtocolIncompatibleResponse(int clientProtocolVersion, int minimumProtocolVersion,
			int maximumProtocolVersion, String serverSoftwareVersion, String serverBuildInfo, String errorMessage) {
		this();
		this.clientProtocolVersion = clientProtocolVersion;
		// Each int setter is followed by its bit so compareTo and isSet see the field as present;
		// the string assignments need no flag because a non-null value already counts as set.
		setClientProtocolVersionIsSet(true);
		this.minimumProtocolVersion = minimumProtocolVersion;
		setMinimumProtocolVersionIsSet(true);
		this.maximumProtocolVersion = maximumProtocolVersion;
		setMaximumProtocolVersionIsSet(true);
		this.serverSoftwareVersion = serverSoftwareVersion;
		this.serverBuildInfo = serverBuildInfo;
		this.errorMessage = errorMessage;
	}

	/**
	 * Performs a deep copy on <i>other</i>.
	 */
	public ProtocolIncompatibleResponse(ProtocolIncompatibleResponse other) {
		// The bit field is copied whole so the copy reports the same presence for the ints, even
		// for an unset int that still holds a number. The strings are shared by reference, which
		// is enough for a deep copy because Java strings are immutable.
		__isset_bitfield = other.__isset_bitfield;
		this.clientProtocolVersion = other.clientProtocolVersion;
		this.minimumProtocolVersion = other.minimumProtocolVersion;
		this.maximumProtocolVersion = other.maximumProtocolVersion;
		if (other.isSetServerSoftwareVersion()) {
			this.serverSoftwareVersion = other.serverSoftwareVersion;
		}
		if (other.isSetServerBuildInfo()) {
			this.serverBuildInfo = other.serverBuildInfo;
		}
		if (other.isSetErrorMessage()) {
			this.errorMessage = other.errorMessage;
		}
	}

	/**
	 * Returns a new object built by the copy constructor, so later changes to either one do not
	 * affect the other.
	 */
	public ProtocolIncompatibleResponse deepCopy() {
		return new ProtocolIncompatibleResponse(this);
	}

	@Override
	public void clear() {
		// Restores the state the no-arg constructor leaves: all int bits cleared, ints set to 0,
		// and strings nulled.
		setClientProtocolVersionIsSet(false);
		this.clientProtocolVersion = 0;
		setMinimumProtocolVersionIsSet(false);
		this.minimumProtocolVersion = 0;
		setMaximumProtocolVersionIsSet(false);
		this.maximumProtocolVersion = 0;
		this.serverSoftwareVersion = null;
		this.serverBuildInfo = null;
		this.errorMessage = null;
	}

	public int getClientProtocolVersion() {
		return this.clientProtocolVersion;
	}

	/**
	 * Sets the value and its bit together, and returns this so calls can chain, e.g. new
	 * ProtocolIncompatibleResponse().setClientProtocolVersion(3).setMinimumProtocolVersion(1).
	 */
	public ProtocolIncompatibleResponse setClientProtocolVersion(int clientProtocolVersion) {
		this.clientProtocolVersion = clientProtocolVersion;
		setClientProtocolVersionIsSet(true);
		return this;
	}

	/**
	 * Clears only the bit: the int keeps its old number, so the getter still returns it and the
	 * standard and tuple writes still send it.
	 */
	public void unsetClientProtocolVersion() {
		__isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __CLIENTPROTOCOLVERSION_ISSET_ID);
	}

	/**
	 * Returns true if field clientProtocolVersion is set (has been assigned a
	 * value) and false otherwise
	 */
	public boolean isSetClientProtocolVersion() {
		// Reads bit 0 of the bit field; it is true after the setter, the full constructor, or a
		// read of field 1.
		return EncodingUtils.testBit(__isset_bitfield, __CLIENTPROTOCOLVERSION_ISSET_ID);
	}

	public void setClientProtocolVersionIsSet(boolean value) {
		// true sets bit 0 and false clears it; the other bits are not touched.
		__isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __CLIENTPROTOCOLVERSION_ISSET_ID, value);
	}

	public int getMinimumProtocolVersion() {
		return this.minimumProtocolVersion;
	}

	public ProtocolIncompatibleResponse setMinimumProtocolVersion(int minimumProtocolVersion) {
		this.minimumProtocolVersion = minimumProtocolVersion;
		setMinimumProtocolVersionIsSet(true);
		return this;
	}

	public void unsetMinimumProtocolVersion() {
		__isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __MINIMUMPROTOCOLVERSION_ISSET_ID);
	}

	/**
	 * Returns true if field minimumProtocolVersion is set (has been assigned a
	 * value) and false otherwise
	 */
	public boolean isSetMinimumProtocolVersion() {
		return EncodingUtils.testBit(__isset_bitfield, __MINIMUMPROTOCOLVERSION_ISSET_ID);
	}

	public void setMinimumProtocolVersionIsSet(boolean value) {
		__isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __MINIMUMPROTOCOLVERSION_ISSET_ID, value);
	}

	public int getMaximumProtocolVersion() {
		return this.maximumProtocolVersion;
	}

	public ProtocolIncompatibleResponse setMaximumProtocolVersion(int maximumProtocolVersion) {
		this.maximumProtocolVersion = maximumProtocolVersion;
		setMaximumProtocolVersionIsSet(true);
		return this;
	}

	public void unsetMaximumProtocolVersion() {
		__isset_bitfield = EncodingUtils.clearBit(__isset_bitfield, __MAXIMUMPROTOCOLVERSION_ISSET_ID);
	}

	/**
	 * Returns true if field maximumProtocolVersion is set (has been assigned a
	 * value) and false otherwise
	 */
	public boolean isSetMaximumProtocolVersion() {
		return EncodingUtils.testBit(__isset_bitfield, __MAXIMUMPROTOCOLVERSION_ISSET_ID);
	}

	public void setMaximumProtocolVersionIsSet(boolean value) {
		__isset_bitfield = EncodingUtils.setBit(__isset_bitfield, __MAXIMUMPROTOCOLVERSION_ISSET_ID, value);
	}

	public String getServerSoftwareVersion() {
		return this.serverSoftwareVersion;
	}

	/**
	 * Passing null has the same effect as unsetServerSoftwareVersion, because presence for strings
	 * is defined by non-null.
	 */
	public ProtocolIncompatibleResponse setServerSoftwareVersion(String serverSoftwareVersion) {
		this.serverSoftwareVersion = serverSoftwareVersion;
		return this;
	}

	public void unsetServerSoftwareVersion() {
		this.serverSoftwareVersion = null;
	}

	/**
	 * Returns true if field serverSoftwareVersion is set (has been assigned a
	 * value) and false otherwise
	 */
	public boolean isSetServerSoftwareVersion() {
		return this.serverSoftwareVersion != null;
	}

	/**
	 * true does nothing, since a string becomes set only by assigning a non-null value; false
	 * nulls the field. The read methods call this with true just after assigning the string.
	 */
	public void setServerSoftwareVersionIsSet(boolean value) {
		if (!value) {
			this.serverSoftwareVersion = null;
		}
	}

	public String getServerBuildInfo() {
		return this.serverBuildInfo;
	}

	public ProtocolIncompatibleResponse setServerBuildInfo(String serverBuildInfo) {
		this.serverBuildInfo = serverBuildInfo;
		return this;
	}

	public void unsetServerBuildInfo() {
		this.serverBuildInfo = null;
	}

	/**
	 * Returns true if field serverBuildInfo is set (has been assigned a value)
	 * and false otherwise
	 */
	public boolean isSetServerBuildInfo() {
		return this.serverBuildInfo != null;
	}

	public void setServerBuildInfoIsSet(boolean value) {
		if (!value) {
			this.serverBuildInfo = null;
		}
	}

	public String getErrorMessage() {
		return this.errorMessage;
	}

	public ProtocolIncompatibleResponse setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
		return this;
	}

	public void unsetErrorMessage() {
		this.errorMessage = null;
	}

	/**
	 * Returns true if field errorMessage is set (has been assigned a value) and
	 * false otherwise
	 */
	public boolean isSetErrorMessage() {
		return this.errorMessage != null;
	}

	public void setErrorMessageIsSet(boolean value) {
		if (!value) {
			this.errorMessage = null;
		}
	}

	/**
	 * Generic setter keyed by field: null unsets the field, and any other value is cast to Integer
	 * (then unboxed) or String for the field's type. A value of the wrong type throws
	 * ClassCastException.
	 */
	public void setFieldValue(_Fields field, Object value) {
		switch (field) {
			case CLIENT_PROTOCOL_VERSION :
				if (value == null) {
					unsetClientProtocolVersion();
				} else {
					setClientProtocolVersion((Integer) value);
				}
				break;

			case MINIMUM_PROTOCOL_VERSION :
				if (value == null) {
					unsetMinimumProtocolVersion();
				} else {
					setMinimumProtocolVersion((Integer) value);
				}
				break;

			case MAXIMUM_PROTOCOL_VERSION :
				if (value == null) {
					unsetMaximumProtocolVersion();
				} else {
					setMaximumProtocolVersion((Integer) value);
				}
				break;

			case SERVER_SOFTWARE_VERSION :
				if (value == null) {
					unsetServerSoftwareVersion();
				} else {
					setServerSoftwareVersion((String) value);
				}
				break;

			case SERVER_BUILD_INFO :
				if (value == null) {
					unsetServerBuildInfo();
				} else {
					setServerBuildInfo((String) value);
				}
				break;

			case ERROR_MESSAGE :
				if (value == null) {
					unsetErrorMessage();
				} else {
					setErrorMessage((String) value);
				}
				break;

		}
	}

	/**
	 * Ints come back boxed even when unset, so an unset int reads as its stored number (0 after
	 * construction), while an unset string reads as null.
	 */
	public Object getFieldValue(_Fields field) {
		switch (field) {
			case CLIENT_PROTOCOL_VERSION :
				return Integer.valueOf(getClientProtocolVersion());

			case MINIMUM_PROTOCOL_VERSION :
				return Integer.valueOf(getMinimumProtocolVersion());

			case MAXIMUM_PROTOCOL_VERSION :
				return Integer.valueOf(getMaximumProtocolVersion());

			case SERVER_SOFTWARE_VERSION :
				return getServerSoftwareVersion();

			case SERVER_BUILD_INFO :
				return getServerBuildInfo();

			case ERROR_MESSAGE :
				return getErrorMessage();

		}
		// Reached only when no case matches, which none of the six constants does; a null field
		// throws NullPointerException at the switch.
		throw new IllegalStateException();
	}

	/** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
	public boolean isSet(_Fields field) {
		// Null is rejected up front with IllegalArgumentException, before the switch would throw
		// NullPointerException.
		if (field == null) {
			throw new IllegalArgumentException();
		}

		switch (field) {
			case CLIENT_PROTOCOL_VERSION :
				return isSetClientProtocolVersion();
			case MINIMUM_PROTOCOL_VERSION :
				return isSetMinimumProtocolVersion();
			case MAXIMUM_PROTOCOL_VERSION :
				return isSetMaximumProtocolVersion();
			case SERVER_SOFTWARE_VERSION :
				return isSetServerSoftwareVersion();
			case SERVER_BUILD_INFO :
				return isSetServerBuildInfo();
			case ERROR_MESSAGE :
				return isSetErrorMessage();
		}
		throw new IllegalStateException();
	}

	@Override
	public boolean equals(Object that) {
		if (that == null)
			return false;
		// Anything that is not a ProtocolIncompatibleResponse, subclasses included by instanceof,
		// goes to the typed overload; all other objects are unequal.
		if (that instanceof ProtocolIncompatibleResponse)
			return this.equals((ProtocolIncompatibleResponse) that);
		return false;
	}

	public boolean equals(ProtocolIncompatibleResponse that) {
		if (that == null)
			return false;
		if (this == that)
			return true;

		// The presence flags for the ints are constant true, so the three ints are always compared
		// by value and their bits play no part in equality.
		boolean this_present_clientProtocolVersion = true;
		boolean that_present_clientProtocolVersion = true;
		if (this_present_clientProtocolVersion || that_present_clientProtocolVersion) {
			if (!(this_present_clientProtocolVersion && that_present_clientProtocolVersion))
				return false;
			if (this.clientProtocolVersion != that.clientProtocolVersion)
				return false;
		}

		boolean this_present_minimumProtocolVersion = true;
		boolean that_present_minimumProtocolVersion = true;
		if (this_present_minimumProtocolVersion || that_present_minimumProtocolVersion) {
			if (!(this_present_minimumProtocolVersion && that_present_minimumProtocolVersion))
				return false;
			if (this.minimumProtocolVersion != that.minimumProtocolVersion)
				return false;
		}

		boolean this_present_maximumProtocolVersion = true;
		boolean that_present_maximumProtocolVersion = true;
		if (this_present_maximumProtocolVersion || that_present_maximumProtocolVersion) {
			if (!(this_present_maximumProtocolVersion && that_present_maximumProtocolVersion))
				return false;
			if (this.maximumProtocolVersion != that.maximumProtocolVersion)
				return false;
		}

		// Both strings null means this field is equal; exactly one null means unequal; both set
		// falls through to String.equals.
		boolean this_present_serverSoftwareVersion = true && this.isSetServerSoftwareVersion();
		boolean that_present_serverSoftwareVersion = true && that.isSetServerSoftwareVersion();
		if (this_present_serverSoftwareVersion || that_present_serverSoftwareVersion) {
			if (!(this_present_serverSoftwareVersion && that_present_serverSoftwareVersion))
				return false;
			if (!this.serverSoftwareVersion.equals(that.serverSoftwareVersion))
				return false;
		}

		boolean this_present_serverBuildInfo = true && this.isSetServerBuildInfo();
		boolean that_present_serverBuildInfo = true && that.isSetServerBuildInfo();
		if (this_present_serverBuildInfo || that_present_serverBuildInfo) {
			if (!(this_present_serverBuildInfo && that_present_serverBuildInfo))
				return false;
			if (!this.serverBuildInfo.equals(that.serverBuildInfo))
				return false;
		}

		boolean this_present_errorMessage = true && this.isSetErrorMessage();
		boolean that_present_errorMessage = true && that.isSetErrorMessage();
		if (this_present_errorMessage || that_present_errorMessage) {
			if (!(this_present_errorMessage && that_present_errorMessage))
				return false;
			if (!this.errorMessage.equals(that.errorMessage))
				return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		// Folds fields in id order, multiplying by 8191 each step and wrapping on int overflow.
		// For ints 2 then 1: 1*8191+2 = 8193, then 8193*8191+1 = 67108864.
		int hashCode = 1;

		hashCode = hashCode * 8191 + clientProtocolVersion;

		hashCode = hashCode * 8191 + minimumProtocolVersion;

		hashCode = hashCode * 8191 + maximumProtocolVersion;

		// A set string adds the marker 131071 and then its own hash; a null string adds only
		// 524287. Equal objects have the same nulls and values, so they get the same hash.
		hashCode = hashCode * 8191 + ((isSetServerSoftwareVersion()) ? 131071 : 524287);
		if (isSetServerSoftwareVersion())
			hashCode = hashCode * 8191 + serverSoftwareVersion.hashCode();

		hashCode = hashCode * 8191 + ((isSetServerBuildInfo()) ? 131071 : 524287);
		if (isSetServerBuildInfo())
			hashCode = hashCode * 8191 + serverBuildInfo.hashCode();

		hashCode = hashCode * 8191 + ((isSetErrorMessage()) ? 131071 : 524287);
		if (isSetErrorMessage())
			hashCode = hashCode * 8191 + errorMessage.hashCode();

		return hashCode;
	}

	@Override
	public int compareTo(ProtocolIncompatibleResponse other) {
		// Objects of different runtime classes are ordered by class name before any field is
		// looked at.
		if (!getClass().equals(other.getClass())) {
			return getClass().getName().compareTo(other.getClass().getName());
		}

		int lastComparison = 0;

		// For each field in id order, presence is compared first, and Boolean ordering puts unset
		// (false) before set; values are compared only when both are set, and the first nonzero
		// result is returned.
		lastComparison = Boolean.valueOf(isSetClientProtocolVersion())
				.compareTo(Boolean.valueOf(other.isSetClientProtocolVersion()));
		if (lastComparison != 0) {
			return lastComparison;
		}
		if (isSetClientProtocolVersion()) {
			// Ints compare numerically, and strings compare with String.compareTo, i.e. by UTF-16
			// code units.
			lastComparison = TBaseHelper.compareTo(this.clientProtocolVersion, other.clientProtocolVersion);
			if (lastComparison != 0) {
				return lastComparison;
			}
		}
		lastComparison = Boolean.valueOf(isSetMinimumProtocolVersion())
				.compareTo(Boolean.valueOf(other.isSetMinimumProtocolVersion()));
		if (lastComparison != 0) {
			return lastComparison;
		}
		if (isSetMinimumProtocolVersion()) {
			lastComparison = TBaseHelper.compareTo(this.minimumProtocolVersion, other.minimumProtocolVersion);
			if (lastComparison != 0) {
				return lastComparison;
			}
		}
		lastComparison = Boolean.valueOf(isSetMaximumProtocolVersion())
				.compareTo(Boolean.valueOf(other.isSetMaximumProtocolVersion()));
		if (lastComparison != 0) {
			return lastComparison;
		}
		if (isSetMaximumProtocolVersion()) {
			lastComparison = TBaseHelper.compareTo(this.maximumProtocolVersion, other.maximumProtocolVersion);
			if (lastComparison != 0) {
				return lastComparison;
			}
		}
		lastComparison = Boolean.valueOf(isSetServerSoftwareVersion())
				.compareTo(Boolean.valueOf(other.isSetServerSoftwareVersion()));
		if (lastComparison != 0) {
			return lastComparison;
		}
		if (isSetServerSoftwareVersion()) {
			lastComparison = TBaseHelper.compareTo(this.serverSoftwareVersion, other.serverSoftwareVersion);
			if (lastComparison != 0) {
				return lastComparison;
			}
		}
		lastComparison = Boolean.valueOf(isSetServerBuildInfo())
				.compareTo(Boolean.valueOf(other.isSetServerBuildInfo()));
		if (lastComparison != 0) {
			return lastComparison;
		}
		if (isSetServerBuildInfo()) {
			lastComparison = TBaseHelper.compareTo(this.serverBuildInfo, other.serverBuildInfo);
			if (lastComparison != 0) {
				return lastComparison;
			}
		}
		lastComparison = Boolean.valueOf(isSetErrorMessage()).compareTo(Boolean.valueOf(other.isSetErrorMessage()));
		if (lastComparison != 0) {
			return lastComparison;
		}
		if (isSetErrorMessage()) {
			lastComparison = TBaseHelper.compareTo(this.errorMessage, other.errorMessage);
			if (lastComparison != 0) {
				return lastComparison;
			}
		}
		return 0;
	}

	/**
	 * Same lookup as _Fields.findByThriftId, so an unknown id gives null.
	 */
	public _Fields fieldForId(int fieldId) {
		return _Fields.findByThriftId(fieldId);
	}

	/**
	 * Picks the scheme from the protocol and fills this object in place rather than returning a
	 * new one.
	 */
	public void read(TProtocol iprot) throws TException {
		scheme(iprot).read(iprot, this);
	}

	public void write(TProtocol oprot) throws TException {
		scheme(oprot).write(oprot, this);
	}

	@Override
	public String toString() {
		// Prints all six fields in id order, ints even when unset and null strings as "null". The
		// first flag is cleared before each check, so every field after the first gets a leading
		// ", ".
		StringBuilder sb = new StringBuilder("ProtocolIncompatibleResponse(");
		boolean first = true;

		sb.append("clientProtocolVersion:");
		sb.append(this.clientProtocolVersion);
		first = false;
		if (!first)
			sb.append(", ");
		sb.append("minimumProtocolVersion:");
		sb.append(this.minimumProtocolVersion);
		first = false;
		if (!first)
			sb.append(", ");
		sb.append("maximumProtocolVersion:");
		sb.append(this.maximumProtocolVersion);
		first = false;
		if (!first)
			sb.append(", ");
		sb.append("serverSoftwareVersion:");
		if (this.serverSoftwareVersion == null) {
			sb.append("null");
		} else {
			sb.append(this.serverSoftwareVersion);
		}
		first = false;
		if (!first)
			sb.append(", ");
		sb.append("serverBuildInfo:");
		if (this.serverBuildInfo == null) {
			sb.append("null");
		} else {
			sb.append(this.serverBuildInfo);
		}
		first = false;
		if (!first)
			sb.append(", ");
		sb.append("errorMessage:");
		if (this.errorMessage == null) {
			sb.append("null");
		} else {
			sb.append(this.errorMessage);
		}
		first = false;
		sb.append(")");
		return sb.toString();
	}

	/**
	 * Checks only the strings, because an int holding 0 cannot be told apart from an unset one by
	 * value; int presence is checked through the bits at the end of the standard read.
	 */
	public void validate() throws TException {
		// check for required fields
		if (serverSoftwareVersion == null) {
			throw new TProtocolException(
					"Required field 'serverSoftwareVersion' was not present! Struct: " + toString());
		}
		if (serverBuildInfo == null) {
			throw new TProtocolException("Required field 'serverBuildInfo' was not present! Struct: " + toString());
		}
		if (errorMessage == null) {
			throw new TProtocolException("Required field 'errorMessage' was not present! Struct: " + toString());
		}
	}

	/**
	 * Java serialization is sent through Thrift's compact protocol over the object stream, which
	 * selects the standard scheme. Any TException is wrapped in IOException to fit the writeObject
	 * signature.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		try {
			write(new TCompactProtocol(new TIOStreamTransport(out)));
		} catch (TException te) {
			throw new IOException(te);
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		try {
			// Clears the presence bits before reading, so the required-int checks depend only on
			// what this stream supplies.
			__isset_bitfield = 0;
			read(new TCompactProtocol(new TIOStreamTransport(in)));
		} catch (TException te) {
			throw new IOException(te);
		}
	}

	private static class ProtocolIncompatibleResponseStandardSchemeFactory
			implements
				SchemeFactory {
		/**
		 * Returns a new standard scheme on each call.
		 */
		public ProtocolIncompatibleResponseStandardScheme getScheme() {
			return new ProtocolIncompatibleResponseStandardScheme();
		}
	}

	private static class ProtocolIncompatibleResponseStandardScheme
			extends
				StandardScheme<ProtocolIncompatibleResponse> {

		/**
		 * Reads tagged fields until a STOP field. A field whose id and type match is stored and
		 * flagged, while a known id with the wrong type, or an unknown id such as 7, is skipped.
		 * This lets input carrying extra fields still be read.
		 */
		public void read(TProtocol iprot, ProtocolIncompatibleResponse struct) throws TException {
			TField schemeField;
			iprot.readStructBegin();
			while (true) {
				schemeField = iprot.readFieldBegin();
				// STOP is the marker the standard write emits with writeFieldStop, and it is the
				// only way out of the loop.
				if (schemeField.type == TType.STOP) {
					break;
				}
				switch (schemeField.id) {
					case 1 : // CLIENTPROTOCOLVERSION
						if (schemeField.type == TType.I32) {
							struct.clientProtocolVersion = iprot.readI32();
							struct.setClientProtocolVersionIsSet(true);
						} else {
							TProtocolUtil.skip(iprot, schemeField.type);
						}
						break;
					case 2 : // MINIMUMPROTOCOLVERSION
						if (schemeField.type == TType.I32) {
							struct.minimumProtocolVersion = iprot.readI32();
							struct.setMinimumProtocolVersionIsSet(true);
						} else {
							TProtocolUtil.skip(iprot, schemeField.type);
						}
						break;
					case 3 : // MAXIMUMPROTOCOLVERSION
						if (schemeField.type == TType.I32) {
							struct.maximumProtocolVersion = iprot.readI32();
							struct.setMaximumProtocolVersionIsSet(true);
						} else {
							TProtocolUtil.skip(iprot, schemeField.type);
						}
						break;
					case 4 : // SERVERSOFTWAREVERSION
						if (schemeField.type == TType.STRING) {
							struct.serverSoftwareVersion = iprot.readString();
							struct.setServerSoftwareVersionIsSet(true);
						} else {
							TProtocolUtil.skip(iprot, schemeField.type);
						}
						break;
					case 5 : // SERVERBUILDINFO
						if (schemeField.type == TType.STRING) {
							struct.serverBuildInfo = iprot.readString();
							struct.setServerBuildInfoIsSet(true);
						} else {
							TProtocolUtil.skip(iprot, schemeField.type);
						}
						break;
					case 6 : // ERRORMESSAGE
						if (schemeField.type == TType.STRING) {
							struct.errorMessage = iprot.readString();
							struct.setErrorMessageIsSet(true);
						} else {
							TProtocolUtil.skip(iprot, schemeField.type);
						}
						break;
					default :
						TProtocolUtil.skip(iprot, schemeField.type);
				}
				// Every field, whether stored or skipped, is closed before the next
				// readFieldBegin.
				iprot.readFieldEnd();
			}
			iprot.readStructEnd();

			// check for required fields of primitive type, which can't be checked in the
			// validate method
			if (!struct.isSetClientProtocolVersion()) {
				// Int presence is known only from the bits, so a stream without field 2 fails here
				// even though minimumProtocolVersion holds 0.
				throw new TProtocolException(
						"Required field 'clientProtocolVersion' was not found in serialized data! Struct: "
								+ toString());
			}
			if (!struct.isSetMinimumProtocolVersion()) {
				throw new TProtocolException(
						"Required field 'minimumProtocolVersion' was not found in serialized data! Struct: "
								+ toString());
			}
			if (!struct.isSetMaximumProtocolVersion()) {
				throw new TProtocolException(
						"Required field 'maximumProtocolVersion' was not found in serialized data! Struct: "
								+ toString());
			}
			// After the int checks, validate rejects any of the three strings that is still null.
			struct.validate();
		}

		public void write(TProtocol oprot, ProtocolIncompatibleResponse struct) throws TException {
			// Validation runs before anything is written, so a null string throws before any bytes
			// reach the protocol.
			struct.validate();

			oprot.writeStructBegin(STRUCT_DESC);
			// The ints are written every time, whatever their presence bits say.
			oprot.writeFieldBegin(CLIENT_PROTOCOL_VERSION_FIELD_DESC);
			oprot.writeI32(struct.clientProtocolVersion);
			oprot.writeFieldEnd();
			oprot.writeFieldBegin(MINIMUM_PROTOCOL_VERSION_FIELD_DESC);
			oprot.writeI32(struct.minimumProtocolVersion);
			oprot.writeFieldEnd();
			oprot.writeFieldBegin(MAXIMUM_PROTOCOL_VERSION_FIELD_DESC);
			oprot.writeI32(struct.maximumProtocolVersion);
			oprot.writeFieldEnd();
			// Each string is written with its tag only when non-null, so a reader can match it by
			// id.
			if (struct.serverSoftwareVersion != null) {
				oprot.writeFieldBegin(SERVER_SOFTWARE_VERSION_FIELD_DESC);
				oprot.writeString(struct.serverSoftwareVersion);
				oprot.writeFieldEnd();
			}
			if (struct.serverBuildInfo != null) {
				oprot.writeFieldBegin(SERVER_BUILD_INFO_FIELD_DESC);
				oprot.writeString(struct.serverBuildInfo);
				oprot.writeFieldEnd();
			}
			if (struct.errorMessage != null) {
				oprot.writeFieldBegin(ERROR_MESSAGE_FIELD_DESC);
				oprot.writeString(struct.errorMessage);
				oprot.writeFieldEnd();
			}
			// The stop marker ends the field list; the standard read loop breaks on it.
			oprot.writeFieldStop();
			oprot.writeStructEnd();
		}

	}

	private static class ProtocolIncompatibleResponseTupleSchemeFactory
			implements
				SchemeFactory {
		/**
		 * Returns a new tuple scheme on each call.
		 */
		public ProtocolIncompatibleResponseTupleScheme getScheme() {
			return new ProtocolIncompatibleResponseTupleScheme();
		}
	}

	/**
	 * Positional encoding with no field ids, types or stop marker: both ends must use exactly this
	 * field order. All six fields are always written, with no leading presence bitset, because
	 * each is required.
	 */
	private static class ProtocolIncompatibleResponseTupleScheme
			extends
				TupleScheme<ProtocolIncompatibleResponse> {

		@Override
		public void write(TProtocol prot, ProtocolIncompatibleResponse struct) throws TException {
			// The cast throws ClassCastException unless the protocol is a TTupleProtocol; scheme()
			// picks this class for any protocol that does not report the standard scheme.
			TTupleProtocol oprot = (TTupleProtocol) prot;
			oprot.writeI32(struct.clientProtocolVersion);
			oprot.writeI32(struct.minimumProtocolVersion);
			oprot.writeI32(struct.maximumProtocolVersion);
			oprot.writeString(struct.serverSoftwareVersion);
			oprot.writeString(struct.serverBuildInfo);
			oprot.writeString(struct.errorMessage);
		}

		@Override
		public void read(TProtocol prot, ProtocolIncompatibleResponse struct) throws TException {
			// Reads the fields in the same order they are written and marks each one set, so every
			// int bit is on after a tuple read.
			TTupleProtocol iprot = (TTupleProtocol) prot;
			struct.clientProtocolVersion = iprot.readI32();
			struct.setClientProtocolVersionIsSet(true);
			struct.minimumProtocolVersion = iprot.readI32();
			struct.setMinimumProtocolVersionIsSet(true);
			struct.maximumProtocolVersion = iprot.readI32();
			struct.setMaximumProtocolVersionIsSet(true);
			struct.serverSoftwareVersion = iprot.readString();
			struct.setServerSoftwareVersionIsSet(true);
			struct.serverBuildInfo = iprot.readString();
			struct.setServerBuildInfoIsSet(true);
			struct.errorMessage = iprot.readString();
			struct.setErrorMessageIsSet(true);
		}
	}

	/**
	 * Returns a new standard scheme when the protocol's getScheme is StandardScheme.class, and a
	 * new tuple scheme otherwise.
	 */
	private static <S extends IScheme> S scheme(TProtocol proto) {
		return (StandardScheme.class.equals(proto.getScheme()) ? STANDARD_SCHEME_FACTORY : TUPLE_SCHEME_FACTORY)
				.getScheme();
	}
}
