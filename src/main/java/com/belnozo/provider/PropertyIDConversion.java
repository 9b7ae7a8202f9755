/*
 * Translates between two integer ID spaces: the property IDs that callers use, and a compact set
 * of cached IDs that runs from -128 to 90 and skips 0. Two static SparseIntArray tables are filled
 * once, when the class loads, one table for each direction, and each lookup method reads only one
 * of them. A missing entry is detected when SparseIntArray.get returns its default of 0, so no
 * table may ever store 0 as a value. On a miss, the methods log through Logger and throw a
 * RuntimeException instead of returning a default. Any pair added to one table must also be added,
 * reversed, to the other.
 */
package com.belnozo.provider;

import android.util.SparseIntArray;

import com.belnozo.util.Logger;

/**
 * Has only static members. Callers use the two static lookup methods and never need an instance,
 * and no code here writes to the tables after class initialization.
 */
public class PropertyIDConversion {

    /**
     * Log tag shared by both lookup methods. The static block below registers it with Logger at
     * class load, before any lookup can log with it.
     */
    private static final String TAG = "DL-Conversion";

    static {
        // Runs at class initialization, before the tables are built and before any lookup, because
        // static initializers execute in textual order.
        Logger.registerTag(TAG);
    }

    /**
     * Maps property ID to cached ID. The constructor argument is only an initial capacity: the
     * static block puts 218 pairs here, and SparseIntArray grows as needed. Keys are kept sorted
     * internally, so a lookup is a binary search whatever order the puts use.
     */
    private static final SparseIntArray sFromPropertyIDtoCache =
            new SparseIntArray(217);
    /**
     * Maps cached ID to property ID. It is the exact inverse of sFromPropertyIDtoCache, holding
     * the same 218 pairs with key and value swapped. Both fields must stay declared above the
     * filling block, or the references to them there would be illegal forward references.
     */
    private static final SparseIntArray sFromCacheToPropertyID =
            new SparseIntArray(217);

    static {
        // Cached IDs are handed out in sequence from -128 upward, in the order of these puts, so
        // every cached ID fits in a Java byte. Property IDs are not in ascending order here (264
        // follows 291), which does not matter because SparseIntArray sorts its keys. A duplicate
        // property ID key would silently overwrite the earlier put.
        sFromPropertyIDtoCache.put(7, -128);
        sFromPropertyIDtoCache.put(8, -127);
        sFromPropertyIDtoCache.put(9, -126);
        sFromPropertyIDtoCache.put(10, -125);
        sFromPropertyIDtoCache.put(11, -124);
        sFromPropertyIDtoCache.put(16, -123);
        sFromPropertyIDtoCache.put(17, -122);
        sFromPropertyIDtoCache.put(18, -121);
        sFromPropertyIDtoCache.put(19, -120);
        sFromPropertyIDtoCache.put(24, -119);
        // Not every property ID in a run is mapped. 33 and 35 have no entry, so
        // getCachedFromPropertyID(33) throws even though 32 and 34 succeed.
        sFromPropertyIDtoCache.put(32, -118);
        sFromPropertyIDtoCache.put(34, -117);
        sFromPropertyIDtoCache.put(37, -116);
        sFromPropertyIDtoCache.put(38, -115);
        sFromPropertyIDtoCache.put(39, -114);
        sFromPropertyIDtoCache.put(41, -113);
        sFromPropertyIDtoCache.put(42, -112);
        sFromPropertyIDtoCache.put(44, -111);
        sFromPropertyIDtoCache.put(45, -110);
        sFromPropertyIDtoCache.put(46, -109);
        sFromPropertyIDtoCache.put(47, -108);
        sFromPropertyIDtoCache.put(48, -107);
        sFromPropertyIDtoCache.put(49, -106);
        sFromPropertyIDtoCache.put(50, -105);
        sFromPropertyIDtoCache.put(51, -104);
        sFromPropertyIDtoCache.put(80, -103);
        sFromPropertyIDtoCache.put(81, -102);
        sFromPropertyIDtoCache.put(82, -101);
        sFromPropertyIDtoCache.put(256, -100);
        sFromPropertyIDtoCache.put(258, -99);
        sFromPropertyIDtoCache.put(259, -98);
        sFromPropertyIDtoCache.put(261, -97);
        sFromPropertyIDtoCache.put(288, -96);
        sFromPropertyIDtoCache.put(289, -95);
        sFromPropertyIDtoCache.put(290, -94);
        sFromPropertyIDtoCache.put(291, -93);
        sFromPropertyIDtoCache.put(264, -92);
        sFromPropertyIDtoCache.put(293, -91);
        sFromPropertyIDtoCache.put(272, -90);
        sFromPropertyIDtoCache.put(295, -89);
        sFromPropertyIDtoCache.put(512, -88);
        sFromPropertyIDtoCache.put(544, -87);
        sFromPropertyIDtoCache.put(545, -86);
        sFromPropertyIDtoCache.put(546, -85);
        sFromPropertyIDtoCache.put(547, -84);
        sFromPropertyIDtoCache.put(520, -83);
        sFromPropertyIDtoCache.put(548, -82);
        sFromPropertyIDtoCache.put(549, -81);
        sFromPropertyIDtoCache.put(550, -80);
        sFromPropertyIDtoCache.put(551, -79);
        sFromPropertyIDtoCache.put(528, -78);
        sFromPropertyIDtoCache.put(530, -77);
        sFromPropertyIDtoCache.put(531, -76);
        sFromPropertyIDtoCache.put(552, -75);
        sFromPropertyIDtoCache.put(553, -74);
        sFromPropertyIDtoCache.put(554, -73);
        sFromPropertyIDtoCache.put(555, -72);
        sFromPropertyIDtoCache.put(768, -71);
        sFromPropertyIDtoCache.put(770, -70);
        sFromPropertyIDtoCache.put(771, -69);
        sFromPropertyIDtoCache.put(773, -68);
        sFromPropertyIDtoCache.put(774, -67);
        sFromPropertyIDtoCache.put(800, -66);
        sFromPropertyIDtoCache.put(801, -65);
        sFromPropertyIDtoCache.put(802, -64);
        sFromPropertyIDtoCache.put(803, -63);
        sFromPropertyIDtoCache.put(1024, -62);
        sFromPropertyIDtoCache.put(1056, -61);
        sFromPropertyIDtoCache.put(1057, -60);
        sFromPropertyIDtoCache.put(1058, -59);
        sFromPropertyIDtoCache.put(1059, -58);
        sFromPropertyIDtoCache.put(1032, -57);
        sFromPropertyIDtoCache.put(1060, -56);
        sFromPropertyIDtoCache.put(1061, -55);
        sFromPropertyIDtoCache.put(1062, -54);
        sFromPropertyIDtoCache.put(1063, -53);
        sFromPropertyIDtoCache.put(1036, -52);
        sFromPropertyIDtoCache.put(1064, -51);
        sFromPropertyIDtoCache.put(1280, -50);
        sFromPropertyIDtoCache.put(1282, -49);
        sFromPropertyIDtoCache.put(1283, -48);
        sFromPropertyIDtoCache.put(1284, -47);
        sFromPropertyIDtoCache.put(1313, -46);
        sFromPropertyIDtoCache.put(1288, -45);
        sFromPropertyIDtoCache.put(1290, -44);
        sFromPropertyIDtoCache.put(1291, -43);
        sFromPropertyIDtoCache.put(1292, -42);
        sFromPropertyIDtoCache.put(1315, -41);
        sFromPropertyIDtoCache.put(1296, -40);
        sFromPropertyIDtoCache.put(1298, -39);
        sFromPropertyIDtoCache.put(1299, -38);
        sFromPropertyIDtoCache.put(1300, -37);
        sFromPropertyIDtoCache.put(1301, -36);
        sFromPropertyIDtoCache.put(1317, -35);
        sFromPropertyIDtoCache.put(1304, -34);
        sFromPropertyIDtoCache.put(1306, -33);
        sFromPropertyIDtoCache.put(1307, -32);
        sFromPropertyIDtoCache.put(1319, -31);
        sFromPropertyIDtoCache.put(1308, -30);
        sFromPropertyIDtoCache.put(1309, -29);
        sFromPropertyIDtoCache.put(1311, -28);
        sFromPropertyIDtoCache.put(1312, -27);
        sFromPropertyIDtoCache.put(1544, -26);
        sFromPropertyIDtoCache.put(1546, -25);
        sFromPropertyIDtoCache.put(1547, -24);
        sFromPropertyIDtoCache.put(1548, -23);
        sFromPropertyIDtoCache.put(1572, -22);
        sFromPropertyIDtoCache.put(1573, -21);
        sFromPropertyIDtoCache.put(1574, -20);
        sFromPropertyIDtoCache.put(1575, -19);
        sFromPropertyIDtoCache.put(2048, -18);
        sFromPropertyIDtoCache.put(2051, -17);
        sFromPropertyIDtoCache.put(2081, -16);
        sFromPropertyIDtoCache.put(2056, -15);
        sFromPropertyIDtoCache.put(2059, -14);
        sFromPropertyIDtoCache.put(2083, -13);
        sFromPropertyIDtoCache.put(2064, -12);
        sFromPropertyIDtoCache.put(2067, -11);
        sFromPropertyIDtoCache.put(2084, -10);
        sFromPropertyIDtoCache.put(2085, -9);
        sFromPropertyIDtoCache.put(2086, -8);
        sFromPropertyIDtoCache.put(2087, -7);
        sFromPropertyIDtoCache.put(2320, -6);
        sFromPropertyIDtoCache.put(2321, -5);
        sFromPropertyIDtoCache.put(2323, -4);
        sFromPropertyIDtoCache.put(2325, -3);
        sFromPropertyIDtoCache.put(2326, -2);
        // The sequence jumps from -1 straight to 1. Cached ID 0 is never assigned, because 0 is
        // what SparseIntArray.get returns for an absent key, and both lookup methods treat 0 as
        // missing.
        sFromPropertyIDtoCache.put(2327, -1);
        // 2328 is the first property ID with a positive cached ID, namely 1.
        sFromPropertyIDtoCache.put(2328, 1);
        sFromPropertyIDtoCache.put(2329, 2);
        sFromPropertyIDtoCache.put(2346, 3);
        sFromPropertyIDtoCache.put(2347, 4);
        sFromPropertyIDtoCache.put(2348, 5);
        sFromPropertyIDtoCache.put(2350, 6);
        sFromPropertyIDtoCache.put(2351, 7);
        sFromPropertyIDtoCache.put(2352, 8);
        sFromPropertyIDtoCache.put(2353, 9);
        sFromPropertyIDtoCache.put(2560, 10);
        sFromPropertyIDtoCache.put(2592, 11);
        sFromPropertyIDtoCache.put(2593, 12);
        sFromPropertyIDtoCache.put(2594, 13);
        sFromPropertyIDtoCache.put(2595, 14);
        sFromPropertyIDtoCache.put(2562, 15);
        sFromPropertyIDtoCache.put(2568, 16);
        sFromPropertyIDtoCache.put(2596, 17);
        sFromPropertyIDtoCache.put(2597, 18);
        sFromPropertyIDtoCache.put(2598, 19);
        sFromPropertyIDtoCache.put(2599, 20);
        sFromPropertyIDtoCache.put(2570, 21);
        sFromPropertyIDtoCache.put(2608, 22);
        sFromPropertyIDtoCache.put(2610, 23);
        sFromPropertyIDtoCache.put(2611, 24);
        sFromPropertyIDtoCache.put(2643, 25);
        sFromPropertyIDtoCache.put(2816, 26);
        sFromPropertyIDtoCache.put(2848, 27);
        sFromPropertyIDtoCache.put(2849, 28);
        sFromPropertyIDtoCache.put(2850, 29);
        sFromPropertyIDtoCache.put(2851, 30);
        sFromPropertyIDtoCache.put(2818, 31);
        sFromPropertyIDtoCache.put(2824, 32);
        sFromPropertyIDtoCache.put(2852, 33);
        sFromPropertyIDtoCache.put(2853, 34);
        sFromPropertyIDtoCache.put(2854, 35);
        sFromPropertyIDtoCache.put(2855, 36);
        sFromPropertyIDtoCache.put(2832, 37);
        sFromPropertyIDtoCache.put(2856, 38);
        sFromPropertyIDtoCache.put(2857, 39);
        sFromPropertyIDtoCache.put(2858, 40);
        sFromPropertyIDtoCache.put(2859, 41);
        sFromPropertyIDtoCache.put(2834, 42);
        sFromPropertyIDtoCache.put(2836, 43);
        sFromPropertyIDtoCache.put(2864, 44);
        sFromPropertyIDtoCache.put(2865, 45);
        sFromPropertyIDtoCache.put(2866, 46);
        sFromPropertyIDtoCache.put(2867, 47);
        sFromPropertyIDtoCache.put(2838, 48);
        sFromPropertyIDtoCache.put(2840, 49);
        sFromPropertyIDtoCache.put(2860, 50);
        sFromPropertyIDtoCache.put(2861, 51);
        sFromPropertyIDtoCache.put(2862, 52);
        sFromPropertyIDtoCache.put(2863, 53);
        sFromPropertyIDtoCache.put(2842, 54);
        // Property IDs need not be small or dense. 65536, 200000 and 262144 map to cached IDs just
        // as 6 does, since only the cached side is kept compact.
        sFromPropertyIDtoCache.put(65536, 55);
        sFromPropertyIDtoCache.put(70000, 56);
        sFromPropertyIDtoCache.put(70001, 57);
        sFromPropertyIDtoCache.put(70002, 58);
        // Here consecutive property IDs 200000 to 200006 take consecutive cached IDs 59 to 65.
        // Adjacency on one side implies nothing on the other, though: 200256 gets 66, but 200257
        // gets 77.
        sFromPropertyIDtoCache.put(200000, 59);
        sFromPropertyIDtoCache.put(200001, 60);
        sFromPropertyIDtoCache.put(200002, 61);
        sFromPropertyIDtoCache.put(200003, 62);
        sFromPropertyIDtoCache.put(200004, 63);
        sFromPropertyIDtoCache.put(200005, 64);
        sFromPropertyIDtoCache.put(200006, 65);
        sFromPropertyIDtoCache.put(200256, 66);
        // From here the cached IDs keep counting up while the property IDs come from many ranges,
        // including values below earlier keys. For example, 257 gets 67 even though 256 got -100,
        // and 6, the smallest property ID, gets 74.
        sFromPropertyIDtoCache.put(257, 67);
        sFromPropertyIDtoCache.put(3072, 68);
        sFromPropertyIDtoCache.put(3104, 69);
        sFromPropertyIDtoCache.put(3105, 70);
        sFromPropertyIDtoCache.put(3106, 71);
        sFromPropertyIDtoCache.put(3107, 72);
        sFromPropertyIDtoCache.put(3074, 73);
        sFromPropertyIDtoCache.put(6, 74);
        sFromPropertyIDtoCache.put(1289, 75);
        sFromPropertyIDtoCache.put(262144, 76);
        sFromPropertyIDtoCache.put(200257, 77);
        sFromPropertyIDtoCache.put(96, 78);
        sFromPropertyIDtoCache.put(97, 79);
        sFromPropertyIDtoCache.put(3328, 80);
        sFromPropertyIDtoCache.put(3329, 81);
        sFromPropertyIDtoCache.put(3330, 82);
        sFromPropertyIDtoCache.put(3331, 83);
        sFromPropertyIDtoCache.put(2819, 84);
        sFromPropertyIDtoCache.put(12, 85);
        sFromPropertyIDtoCache.put(13, 86);
        sFromPropertyIDtoCache.put(14, 87);
        sFromPropertyIDtoCache.put(1065, 88);
        sFromPropertyIDtoCache.put(1066, 89);
        // Last forward pair, with cached ID 90. A new property would take cached ID 91, added here
        // and also as the reverse pair in sFromCacheToPropertyID. Adding it to only one table
        // makes lookups in the other direction throw.
        sFromPropertyIDtoCache.put(1576, 90);

        // Reverse entries, in the same order as the forward ones above. Each line must mirror its
        // forward pair exactly; for example, -128 maps back to 7 because 7 maps to -128. A
        // mismatch would make a round trip return a different property ID with no error.
        sFromCacheToPropertyID.put(-128, 7);
        sFromCacheToPropertyID.put(-127, 8);
        sFromCacheToPropertyID.put(-126, 9);
        sFromCacheToPropertyID.put(-125, 10);
        sFromCacheToPropertyID.put(-124, 11);
        sFromCacheToPropertyID.put(-123, 16);
        sFromCacheToPropertyID.put(-122, 17);
        sFromCacheToPropertyID.put(-121, 18);
        sFromCacheToPropertyID.put(-120, 19);
        sFromCacheToPropertyID.put(-119, 24);
        sFromCacheToPropertyID.put(-118, 32);
        sFromCacheToPropertyID.put(-117, 34);
        sFromCacheToPropertyID.put(-116, 37);
        sFromCacheToPropertyID.put(-115, 38);
        sFromCacheToPropertyID.put(-114, 39);
        sFromCacheToPropertyID.put(-113, 41);
        sFromCacheToPropertyID.put(-112, 42);
        sFromCacheToPropertyID.put(-111, 44);
        sFromCacheToPropertyID.put(-110, 45);
        sFromCacheToPropertyID.put(-109, 46);
        sFromCacheToPropertyID.put(-108, 47);
        sFromCacheToPropertyID.put(-107, 48);
        sFromCacheToPropertyID.put(-106, 49);
        sFromCacheToPropertyID.put(-105, 50);
        sFromCacheToPropertyID.put(-104, 51);
        sFromCacheToPropertyID.put(-103, 80);
        sFromCacheToPropertyID.put(-102, 81);
        sFromCacheToPropertyID.put(-101, 82);
        sFromCacheToPropertyID.put(-100, 256);
        sFromCacheToPropertyID.put(-99, 258);
        sFromCacheToPropertyID.put(-98, 259);
        sFromCacheToPropertyID.put(-97, 261);
        sFromCacheToPropertyID.put(-96, 288);
        sFromCacheToPropertyID.put(-95, 289);
        sFromCacheToPropertyID.put(-94, 290);
        sFromCacheToPropertyID.put(-93, 291);
        sFromCacheToPropertyID.put(-92, 264);
        sFromCacheToPropertyID.put(-91, 293);
        sFromCacheToPropertyID.put(-90, 272);
        sFromCacheToPropertyID.put(-89, 295);
        sFromCacheToPropertyID.put(-88, 512);
        sFromCacheToPropertyID.put(-87, 544);
        sFromCacheToPropertyID.put(-86, 545);
        sFromCacheToPropertyID.put(-85, 546);
        sFromCacheToPropertyID.put(-84, 547);
        sFromCacheToPropertyID.put(-83, 520);
        sFromCacheToPropertyID.put(-82, 548);
        sFromCacheToPropertyID.put(-81, 549);
        sFromCacheToPropertyID.put(-80, 550);
        sFromCacheToPropertyID.put(-79, 551);
        sFromCacheToPropertyID.put(-78, 528);
        sFromCacheToPropertyID.put(-77, 530);
        sFromCacheToPropertyID.put(-76, 531);
        sFromCacheToPropertyID.put(-75, 552);
        sFromCacheToPropertyID.put(-74, 553);
        sFromCacheToPropertyID.put(-73, 554);
        sFromCacheToPropertyID.put(-72, 555);
        sFromCacheToPropertyID.put(-71, 768);
        sFromCacheToPropertyID.put(-70, 770);
        sFromCacheToPropertyID.put(-69, 771);
        sFromCacheToPropertyID.put(-68, 773);
        sFromCacheToPropertyID.put(-67, 774);
        sFromCacheToPropertyID.put(-66, 800);
        sFromCacheToPropertyID.put(-65, 801);
        sFromCacheToPropertyID.put(-64, 802);
        sFromCacheToPropertyID.put(-63, 803);
        sFromCacheToPropertyID.put(-62, 1024);
        sFromCacheToPropertyID.put(-61, 1056);
        sFromCacheToPropertyID.put(-60, 1057);
        sFromCacheToPropertyID.put(-59, 1058);
        sFromCacheToPropertyID.put(-58, 1059);
        sFromCacheToPropertyID.put(-57, 1032);
        sFromCacheToPropertyID.put(-56, 1060);
        sFromCacheToPropertyID.put(-55, 1061);
        sFromCacheToPropertyID.put(-54, 1062);
        sFromCacheToPropertyID.put(-53, 1063);
        sFromCacheToPropertyID.put(-52, 1036);
        sFromCacheToPropertyID.put(-51, 1064);
        sFromCacheToPropertyID.put(-50, 1280);
        sFromCacheToPropertyID.put(-49, 1282);
        sFromCacheToPropertyID.put(-48, 1283);
        sFromCacheToPropertyID.put(-47, 1284);
        sFromCacheToPropertyID.put(-46, 1313);
        sFromCacheToPropertyID.put(-45, 1288);
        sFromCacheToPropertyID.put(-44, 1290);
        sFromCacheToPropertyID.put(-43, 1291);
        sFromCacheToPropertyID.put(-42, 1292);
        sFromCacheToPropertyID.put(-41, 1315);
        sFromCacheToPropertyID.put(-40, 1296);
        sFromCacheToPropertyID.put(-39, 1298);
        sFromCacheToPropertyID.put(-38, 1299);
        sFromCacheToPropertyID.put(-37, 1300);
        sFromCacheToPropertyID.put(-36, 1301);
        sFromCacheToPropertyID.put(-35, 1317);
        sFromCacheToPropertyID.put(-34, 1304);
        sFromCacheToPropertyID.put(-33, 1306);
        sFromCacheToPropertyID.put(-32, 1307);
        sFromCacheToPropertyID.put(-31, 1319);
        sFromCacheToPropertyID.put(-30, 1308);
        sFromCacheToPropertyID.put(-29, 1309);
        sFromCacheToPropertyID.put(-28, 1311);
        sFromCacheToPropertyID.put(-27, 1312);
        sFromCacheToPropertyID.put(-26, 1544);
        sFromCacheToPropertyID.put(-25, 1546);
        sFromCacheToPropertyID.put(-24, 1547);
        sFromCacheToPropertyID.put(-23, 1548);
        sFromCacheToPropertyID.put(-22, 1572);
        sFromCacheToPropertyID.put(-21, 1573);
        sFromCacheToPropertyID.put(-20, 1574);
        sFromCacheToPropertyID.put(-19, 1575);
        sFromCacheToPropertyID.put(-18, 2048);
        sFromCacheToPropertyID.put(-17, 2051);
        sFromCacheToPropertyID.put(-16, 2081);
        sFromCacheToPropertyID.put(-15, 2056);
        sFromCacheToPropertyID.put(-14, 2059);
        sFromCacheToPropertyID.put(-13, 2083);
        sFromCacheToPropertyID.put(-12, 2064);
        sFromCacheToPropertyID.put(-11, 2067);
        sFromCacheToPropertyID.put(-10, 2084);
        sFromCacheToPropertyID.put(-9, 2085);
        sFromCacheToPropertyID.put(-8, 2086);
        sFromCacheToPropertyID.put(-7, 2087);
        sFromCacheToPropertyID.put(-6, 2320);
        sFromCacheToPropertyID.put(-5, 2321);
        sFromCacheToPropertyID.put(-4, 2323);
        sFromCacheToPropertyID.put(-3, 2325);
        sFromCacheToPropertyID.put(-2, 2326);
        sFromCacheToPropertyID.put(-1, 2327);
        // Key 0 is absent here as well, so getSdkPropertyID(0) always throws.
        sFromCacheToPropertyID.put(1, 2328);
        sFromCacheToPropertyID.put(2, 2329);
        sFromCacheToPropertyID.put(3, 2346);
        sFromCacheToPropertyID.put(4, 2347);
        sFromCacheToPropertyID.put(5, 2348);
        sFromCacheToPropertyID.put(6, 2350);
        sFromCacheToPropertyID.put(7, 2351);
        sFromCacheToPropertyID.put(8, 2352);
        sFromCacheToPropertyID.put(9, 2353);
        sFromCacheToPropertyID.put(10, 2560);
        sFromCacheToPropertyID.put(11, 2592);
        sFromCacheToPropertyID.put(12, 2593);
        sFromCacheToPropertyID.put(13, 2594);
        sFromCacheToPropertyID.put(14, 2595);
        sFromCacheToPropertyID.put(15, 2562);
        sFromCacheToPropertyID.put(16, 2568);
        sFromCacheToPropertyID.put(17, 2596);
        sFromCacheToPropertyID.put(18, 2597);
        sFromCacheToPropertyID.put(19, 2598);
        sFromCacheToPropertyID.put(20, 2599);
        sFromCacheToPropertyID.put(21, 2570);
        sFromCacheToPropertyID.put(22, 2608);
        sFromCacheToPropertyID.put(23, 2610);
        sFromCacheToPropertyID.put(24, 2611);
        sFromCacheToPropertyID.put(25, 2643);
        sFromCacheToPropertyID.put(26, 2816);
        sFromCacheToPropertyID.put(27, 2848);
        sFromCacheToPropertyID.put(28, 2849);
        sFromCacheToPropertyID.put(29, 2850);
        sFromCacheToPropertyID.put(30, 2851);
        sFromCacheToPropertyID.put(31, 2818);
        sFromCacheToPropertyID.put(32, 2824);
        sFromCacheToPropertyID.put(33, 2852);
        sFromCacheToPropertyID.put(34, 2853);
        sFromCacheToPropertyID.put(35, 2854);
        sFromCacheToPropertyID.put(36, 2855);
        sFromCacheToPropertyID.put(37, 2832);
        sFromCacheToPropertyID.put(38, 2856);
        sFromCacheToPropertyID.put(39, 2857);
        sFromCacheToPropertyID.put(40, 2858);
        sFromCacheToPropertyID.put(41, 2859);
        sFromCacheToPropertyID.put(42, 2834);
        sFromCacheToPropertyID.put(43, 2836);
        sFromCacheToPropertyID.put(44, 2864);
        sFromCacheToPropertyID.put(45, 2865);
        sFromCacheToPropertyID.put(46, 2866);
        sFromCacheToPropertyID.put(47, 2867);
        sFromCacheToPropertyID.put(48, 2838);
        sFromCacheToPropertyID.put(49, 2840);
        sFromCacheToPropertyID.put(50, 2860);
        sFromCacheToPropertyID.put(51, 2861);
        sFromCacheToPropertyID.put(52, 2862);
        sFromCacheToPropertyID.put(53, 2863);
        sFromCacheToPropertyID.put(54, 2842);
        // Reverse of 65536 to 55. Values in this table may be large; only the keys are compact.
        sFromCacheToPropertyID.put(55, 65536);
        sFromCacheToPropertyID.put(56, 70000);
        sFromCacheToPropertyID.put(57, 70001);
        sFromCacheToPropertyID.put(58, 70002);
        sFromCacheToPropertyID.put(59, 200000);
        sFromCacheToPropertyID.put(60, 200001);
        sFromCacheToPropertyID.put(61, 200002);
        sFromCacheToPropertyID.put(62, 200003);
        sFromCacheToPropertyID.put(63, 200004);
        sFromCacheToPropertyID.put(64, 200005);
        sFromCacheToPropertyID.put(65, 200006);
        sFromCacheToPropertyID.put(66, 200256);
        sFromCacheToPropertyID.put(67, 257);
        sFromCacheToPropertyID.put(68, 3072);
        sFromCacheToPropertyID.put(69, 3104);
        sFromCacheToPropertyID.put(70, 3105);
        sFromCacheToPropertyID.put(71, 3106);
        sFromCacheToPropertyID.put(72, 3107);
        sFromCacheToPropertyID.put(73, 3074);
        // Reverse of 6 to 74. 6 is the smallest property ID stored, which keeps every value in
        // this table non-zero.
        sFromCacheToPropertyID.put(74, 6);
        sFromCacheToPropertyID.put(75, 1289);
        sFromCacheToPropertyID.put(76, 262144);
        sFromCacheToPropertyID.put(77, 200257);
        sFromCacheToPropertyID.put(78, 96);
        sFromCacheToPropertyID.put(79, 97);
        sFromCacheToPropertyID.put(80, 3328);
        sFromCacheToPropertyID.put(81, 3329);
        sFromCacheToPropertyID.put(82, 3330);
        sFromCacheToPropertyID.put(83, 3331);
        sFromCacheToPropertyID.put(84, 2819);
        sFromCacheToPropertyID.put(85, 12);
        sFromCacheToPropertyID.put(86, 13);
        sFromCacheToPropertyID.put(87, 14);
        sFromCacheToPropertyID.put(88, 1065);
        sFromCacheToPropertyID.put(89, 1066);
        // Final reverse pair, matching the forward pair 1576 to 90.
        sFromCacheToPropertyID.put(90, 1576);

    }

    /**
     * Returns the corresponding Universal ID given the internal ID
     *
     * @param cachedID the internal ID
     * @return the universal ID
     */
    public static int getSdkPropertyID(int cachedID) {
        // Binary search in the reverse table; an absent key yields 0. For example, -128 gives 7
        // and 90 gives 1576, while 91 or 0 gives 0.
        int realID = sFromCacheToPropertyID.get(cachedID);
        // 0 works as the only miss signal because no property ID stored as a value is 0; the
        // smallest is 6. Mapping a cached ID to property ID 0 would make that entry
        // indistinguishable from a missing one.
        if (realID == 0) {
            // Logs under TAG before throwing, so the failed lookup is recorded even if a caller
            // catches the exception.
            Logger.wtf(TAG, "Missing PropertyID in internal remap!");
            // The exception is unchecked, so callers get no default value and need no throws
            // clause. A miss stops the calling path unless caught, and the message carries the
            // requested cachedID.
            throw new RuntimeException("Cannot retrieve the PropertyID corresponding value for " + cachedID);
        }
        // Never 0 at this point. Passing it to getCachedFromPropertyID returns the original
        // cachedID, because the two tables are inverses.
        return realID;
    }

    /**
     * Returns the corresponding internal ID given the Universal ID
     *
     * @param propertyID the universal ID
     * @return the internal ID
     */
    public static int getCachedFromPropertyID(int propertyID) {
        // Binary search in the forward table. For example, 7 gives -128, 2327 gives -1 and 2328
        // gives 1, while a property ID with no entry, such as 1 or 2330, gives 0.
        int cachedID = sFromPropertyIDtoCache.get(propertyID);
        // This check works because no cached ID is 0; the values run from -128 to -1 and from 1 to
        // 90. Assigning 0 to a new property would make it look missing.
        if (cachedID == 0) {
            Logger.wtf(TAG, "Missing cachedID in internal remap!");
            // Same failure path as getSdkPropertyID: an unchecked exception naming the propertyID,
            // thrown after the log call.
            throw new RuntimeException("Cannot retrieve cached ID corresponding to the PropertyID " + propertyID);
        }
        // Lies in the range -128 to 90 and is never 0. getSdkPropertyID maps it back to the same
        // propertyID.
        return cachedID;
    }
}
