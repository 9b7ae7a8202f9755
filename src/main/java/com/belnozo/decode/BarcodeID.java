/*
 * Lists the symbologies the service reports. Each type holds the property IDs of its length rule
 * (length 1, length 2, length mode; -1 where it has none) and of its user identifier character
 * (-1 where none), all in the type's group of formatting properties (Code 39: 256 to 291).
 */
package com.belnozo.decode;

/**
 * Barcode types, with the property IDs of their length rule and user identifier character.
 */
public enum BarcodeID {
	/** A result whose native type is unknown. */
	NOT_DEFINED(-1, -1, -1, -1),

	// Add-on, ISBN and ISSN variants share their base type's user identifier (groups 1280 UPC-A,
	// 1288 UPC-E, 1296 EAN-13, 1304 EAN-8); the base type comes first, so fromUserPropertyID
	// gives the base type.
	/** EAN-13. */
	EAN13(-1, -1, -1, 1317),
	/** EAN-13 with a 2-digit add-on. */
	EAN13_ADDON2(-1, -1, -1, 1317),
	/** EAN-13 with a 5-digit add-on. */
	EAN13_ADDON5(-1, -1, -1, 1317),
	/** EAN-13 converted to ISBN. */
	EAN13_ISBN(-1, -1, -1, 1317),
	/** EAN-13 converted to ISSN. */
	EAN13_ISSN(-1, -1, -1, 1317),
	/** EAN-8. */
	EAN8(-1, -1, -1, 1319),
	/** EAN-8 with a 2-digit add-on. */
	EAN8_ADDON2(-1, -1, -1, 1319),
	/** EAN-8 with a 5-digit add-on. */
	EAN8_ADDON5(-1, -1, -1, 1319),
	/** UPC-A. */
	UPCA(-1, -1, -1, 1313),
	/** UPC-A with a 2-digit add-on. */
	UPCA_ADDON2(-1, -1, -1, 1313),
	/** UPC-A with a 5-digit add-on. */
	UPCA_ADDON5(-1, -1, -1, 1313),
	/** UPC-E. */
	UPCE(-1, -1, -1, 1315),
	/** UPC-E with a 2-digit add-on. */
	UPCE_ADDON2(-1, -1, -1, 1315),
	/** UPC-E with a 5-digit add-on. */
	UPCE_ADDON5(-1, -1, -1, 1315),
	/** UPC-E1. */
	UPCE1(-1, -1, -1, 1315),
	/** UPC-E1 with a 2-digit add-on. */
	UPCE1_ADDON2(-1, -1, -1, 1315),
	/** UPC-E1 with a 5-digit add-on. */
	UPCE1_ADDON5(-1, -1, -1, 1315),

	/** Code 39. */
	CODE39(288, 289, 290, 291),
	// Full ASCII and Code 32 are made from Code 39 after its length check, so they have no
	// length rule of their own; Code 32's group is 272 and Trioptic's 264.
	/** Code 39 converted to full ASCII. */
	CODE39_FULLASCII(-1, -1, -1, 291),
	/** Code 32, converted from Code 39. */
	CODE32(-1, -1, -1, 295),
	/** Trioptic Code 39. */
	TRIOPTIC(-1, -1, -1, 293),
	/** Code 93. */
	CODE93(1056, 1057, 1058, 1059),
	/** Code 128. */
	CODE128(1060, 1061, 1062, 1063),
	/** GS1-128. */
	GS1_128(-1, -1, -1, 1064),
	/** ISBT 128. */
	ISBT_128(-1, -1, -1, 3329),
	/** ISBT 128, concatenated; shares ISBT 128's user identifier (group 3328). */
	ISBT_128_CONCATENATED(-1, -1, -1, 3329),
	/** GS1 DataBar-14. */
	GS1_14(-1, -1, -1, 2081),
	/** GS1 DataBar Limited. */
	GS1_LIMIT(-1, -1, -1, 2083),
	/** GS1 DataBar Expanded. */
	GS1_EXP(2084, 2085, 2086, 2087),

	// All composite types share the user identifier of the composite group 2608.
	/** Composite GS1-128, CC-A. */
	COMPOSITE_GS1_128_A(-1, -1, -1, 2643),
	/** Composite GS1-128, CC-B. */
	COMPOSITE_GS1_128_B(-1, -1, -1, 2643),
	/** Composite GS1-128, CC-C. */
	COMPOSITE_GS1_128_C(-1, -1, -1, 2643),
	/** Composite GS1 DataBar-14, CC-A. */
	COMPOSITE_GS1_14_A(-1, -1, -1, 2643),
	/** Composite GS1 DataBar-14, CC-B. */
	COMPOSITE_GS1_14_B(-1, -1, -1, 2643),
	/** Composite GS1 DataBar Expanded, CC-A. */
	COMPOSITE_GS1_EXP_A(-1, -1, -1, 2643),
	/** Composite GS1 DataBar Expanded, CC-B. */
	COMPOSITE_GS1_EXP_B(-1, -1, -1, 2643),
	/** Composite GS1 DataBar Limited, CC-A. */
	COMPOSITE_GS1_LIMIT_A(-1, -1, -1, 2643),
	/** Composite GS1 DataBar Limited, CC-B. */
	COMPOSITE_GS1_LIMIT_B(-1, -1, -1, 2643),
	/** Composite component CC-A (with UPC/EAN). */
	COMPOSITE_CC_A(-1, -1, -1, 2643),
	/** Composite component CC-B (with UPC/EAN). */
	COMPOSITE_CC_B(-1, -1, -1, 2643),

	/** Discrete 2 of 5. */
	DISCRETE25(544, 545, 546, 547),
	/** Matrix 2 of 5. */
	MATRIX25(548, 549, 550, 551),
	/** Interleaved 2 of 5. */
	INTERLEAVED25(552, 553, 554, 555),
	/** Codabar. */
	CODABAR(800, 801, 802, 803),
	/** MSI. */
	MSI(1572, 1573, 1574, 1575),

	// Postal types have no length rule, only a user identifier character.
	/** PostNet. */
	POSTAL_POSTNET(-1, -1, -1, 2347),
	/** Planet. */
	POSTAL_PLANET(-1, -1, -1, 2346),
	/** Australian Post. */
	POSTAL_AUSTRALIAN(-1, -1, -1, 2348),
	/** Royal Mail. */
	POSTAL_ROYALMAIL(-1, -1, -1, 2350),
	/** Japan Post. */
	POSTAL_JAPAN(-1, -1, -1, 2351),
	/** KIX code. */
	POSTAL_KIX(-1, -1, -1, 2352),
	/** 4-State. */
	POSTAL_4STATE(-1, -1, -1, 2353),

	/** PDF417. */
	PDF417(2592, 2593, 2594, 2595),
	/** MicroPDF417. */
	MICROPDF417(2596, 2597, 2598, 2599),
	/** Data Matrix. */
	DATAMATRIX(2848, 2849, 2850, 2851),
	/** MaxiCode. */
	MAXICODE(2852, 2853, 2854, 2855),
	/** QR Code. */
	QRCODE(2856, 2857, 2858, 2859),
	/** Aztec. */
	AZTEC(2860, 2861, 2862, 2863),
	/** Micro QR. */
	MICRO_QR(2864, 2865, 2866, 2867),
	/** DotCode. */
	DOTCODE(3104, 3105, 3106, 3107);

	private final int length1ID;
	private final int length2ID;
	private final int lengthModeID;
	private final int userPropertyID;

	BarcodeID(int length1ID, int length2ID, int lengthModeID, int userPropertyID) {
		this.length1ID = length1ID;
		this.length2ID = length2ID;
		this.lengthModeID = lengthModeID;
		this.userPropertyID = userPropertyID;
	}

	/**
	 * Property ID of the first length, -1 where the type has no length rule.
	 */
	public int getLength1ID() {
		return length1ID;
	}

	/**
	 * Property ID of the second length, -1 where the type has no length rule.
	 */
	public int getLength2ID() {
		return length2ID;
	}

	/**
	 * Property ID of the length mode, -1 where the type has no length rule.
	 */
	public int getLengthModeID() {
		return lengthModeID;
	}

	/**
	 * Property ID of the user identifier character, -1 where the type has none.
	 */
	public int getUserPropertyID() {
		return userPropertyID;
	}

	/**
	 * The label identifier printed before or after the data in label identifier modes 1 and 4: the
	 * type's name.
	 */
	public String getDatalogicID() {
		return name();
	}

	/**
	 * The first type whose user identifier property is id (the base type where variants share
	 * one), or NOT_DEFINED when none has it.
	 */
	public static BarcodeID fromUserPropertyID(int id) {
		for (BarcodeID type : values()) {
			if (type.userPropertyID == id) {
				return type;
			}
		}
		return NOT_DEFINED;
	}
}
