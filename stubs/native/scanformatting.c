/*
 * Stands in for the outside formatting library libscanformatting: a working replacement of the
 * eight conversions that com.belnozo.formatter.StandardFormatter declares as natives, done from
 * the public symbology standards. Every function returns a length: the ones with an output
 * buffer write into it, the others rewrite rawData in place. A result StandardFormatter must not
 * use is 0 (the buffer variants and ISBN/ISSN) or the unchanged length (full ASCII, Codabar).
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) JNICALL Java_com_belnozo_formatter_StandardFormatter_##name

/* Code 32 digits in base 32: 0-9 and the letters without A, E, I, O. */
static const char BASE32[] = "0123456789BCDFGHJKLMNPQRSTUVWXYZ";

static int isDigits(const jbyte *s, int n)
{
	for (int i = 0; i < n; i++)
		if (s[i] < '0' || s[i] > '9')
			return 0;
	return 1;
}

/* The weighted mod-11 check character of ISBN-10 and ISSN: weights n+1 down to 2, 10 is 'X'. */
static char mod11Check(const jbyte *s, int n)
{
	int sum = 0;
	for (int i = 0; i < n; i++)
		sum += (s[i] - '0') * (n + 1 - i);
	int c = (11 - sum % 11) % 11;
	return c == 10 ? 'X' : '0' + c;
}

/*
 * Code 32 (Italian pharmacode) from its six Code 39 characters: they are a base-32 number whose
 * nine decimal digits are the code and, last, its check digit (digits in odd places added, digits
 * in even places doubled and their digit sums added, the total mod 10). Writes 'A' and the nine
 * digits; 0 when the label is not a valid Code 32.
 */
JNIEXPORT jint FN(code32Conversion)(JNIEnv *env, jclass cls, jbyteArray raw, jint length,
		jbyteArray out, jint outLength)
{
	jbyte in[6], text[10];
	long value = 0;

	if (length != 6 || outLength < 10)
		return 0;
	(*env)->GetByteArrayRegion(env, raw, 0, 6, in);
	for (int i = 0; i < 6; i++) {
		const char *p = in[i] ? strchr(BASE32, in[i]) : NULL;
		if (p == NULL)
			return 0;
		value = value * 32 + (p - BASE32);
	}
	if (value > 999999999L)
		return 0;
	text[0] = 'A';
	for (int i = 9; i >= 1; i--, value /= 10)
		text[i] = '0' + value % 10;
	int sum = 0;
	for (int i = 1; i <= 8; i++) {
		int d = text[i] - '0';
		sum += (i % 2) ? d : (2 * d > 9 ? 2 * d - 9 : 2 * d);
	}
	if (sum % 10 != text[9] - '0')
		return 0;
	(*env)->SetByteArrayRegion(env, out, 0, 10, text);
	return 10;
}

/*
 * UPC-E (number system, six digits, check) to the twelve digits of its UPC-A form: the last of
 * the six digits tells where the manufacturer code ends and the zeros go.
 */
JNIEXPORT jint FN(upcEtoUpcA)(JNIEnv *env, jclass cls, jbyteArray raw, jint length,
		jbyteArray out, jint outLength)
{
	jbyte e[8], a[12];

	if (length < 8 || outLength < 12)
		return 0;
	(*env)->GetByteArrayRegion(env, raw, 0, 8, e);
	if (!isDigits(e, 8))
		return 0;
	memset(a, '0', sizeof(a));
	a[0] = e[0];
	a[11] = e[7];
	switch (e[6]) {
	case '0': case '1': case '2':	/* X1 X2 X6 0000 X3 X4 X5 */
		a[1] = e[1]; a[2] = e[2]; a[3] = e[6];
		memcpy(a + 8, e + 3, 3);
		break;
	case '3':			/* X1 X2 X3 00000 X4 X5 */
		memcpy(a + 1, e + 1, 3);
		memcpy(a + 9, e + 4, 2);
		break;
	case '4':			/* X1 X2 X3 X4 00000 X5 */
		memcpy(a + 1, e + 1, 4);
		a[10] = e[5];
		break;
	default:			/* X1 X2 X3 X4 X5 0000 X6 */
		memcpy(a + 1, e + 1, 5);
		a[10] = e[6];
		break;
	}
	(*env)->SetByteArrayRegion(env, out, 0, 12, a);
	return 12;
}

/* The character a Code 39 full ASCII pair stands for, or -1 when the pair is not one. */
static int fullAscii(jbyte shift, jbyte c)
{
	if (c < 'A' || c > 'Z')
		return -1;
	int k = c - 'A';
	switch (shift) {
	case '$':
		return 1 + k;
	case '+':
		return 'a' + k;
	case '/':
		return k <= 14 ? '!' + k : (c == 'Z' ? ':' : -1);
	case '%':
		if (k <= 4) return 27 + k;		/* ESC FS GS RS US */
		if (k <= 9) return ';' + k - 5;		/* ; < = > ? */
		if (k <= 14) return '[' + k - 10;	/* [ \ ] ^ _ */
		if (k <= 19) return '{' + k - 15;	/* { | } ~ DEL */
		return "\0@`\177\177\177"[k - 20];	/* U NUL, V @, W `, X-Z DEL */
	}
	return -1;
}

/* Code 39 full ASCII: each valid pair becomes its one character, in place. */
JNIEXPORT jint FN(code39FullAsciiConversion)(JNIEnv *env, jclass cls, jbyteArray raw, jint length)
{
	jbyte *s = (*env)->GetByteArrayElements(env, raw, NULL);
	int n = 0;

	for (int i = 0; i < length; i++) {
		int c = i + 1 < length ? fullAscii(s[i], s[i + 1]) : -1;
		if (c >= 0) {
			s[n++] = (jbyte) c;
			i++;
		} else
			s[n++] = s[i];
	}
	(*env)->ReleaseByteArrayElements(env, raw, s, 0);
	return n;
}

/*
 * Australia Post customer barcode: the engine gives the format control code and the DPID as
 * digits and the customer information field as its bar values ('0' full, '1' ascender,
 * '2' descender, '3' tracker), since only the sender knows how that field was encoded. The
 * result is FCC, DPID and the field read with the N table (bar pairs 00..22 are 0..8, 30 is 9,
 * tracker bars after the data are filler); a field that is not N-encoded keeps its bars.
 * 0 when the FCC is unknown or the field does not fit it.
 */
JNIEXPORT jint FN(ausPostalFormatter)(JNIEnv *env, jclass cls, jbyteArray raw, jint length,
		jbyteArray out, jint outLength)
{
	if (length < 10 || length > outLength)
		return 0;
	jbyte *s = malloc(length);
	(*env)->GetByteArrayRegion(env, raw, 0, length, s);
	int fcc = (s[0] - '0') * 10 + (s[1] - '0');
	int maxBars = (fcc == 59) ? 16 : (fcc == 62) ? 31 :
		(fcc == 11 || fcc == 45 || fcc == 87 || fcc == 92) ? 0 : -1;
	int bars = length - 10, n = 10, nTable = 1;

	if (!isDigits(s, 10) || maxBars < 0 || bars > maxBars) {
		free(s);
		return 0;
	}
	for (int i = 10; i < length; i++)
		if (s[i] < '0' || s[i] > '3') {
			free(s);
			return 0;
		}
	for (int i = 10; i < length && nTable; i += 2) {
		int b1 = s[i] - '0', b2 = i + 1 < length ? s[i + 1] - '0' : 3;
		if (b1 == 3 && b2 == 3) {	/* filler: only tracker bars may follow */
			for (int j = i; j < length; j++)
				nTable &= s[j] == '3';
			break;
		}
		if (b1 == 3 && b2 == 0)
			s[n++] = '9';
		else if (b1 < 3 && b2 < 3)
			s[n++] = '0' + b1 * 3 + b2;
		else
			nTable = 0;
	}
	if (!nTable) {			/* not N-encoded: keep the bars */
		(*env)->GetByteArrayRegion(env, raw, 0, length, s);
		n = length;
	}
	(*env)->SetByteArrayRegion(env, out, 0, n, s);
	free(s);
	return n;
}

/* Codabar character values for the modulo 16 check: 0-9, - $ : / . + and the start/stop A-D. */
static int codabarValue(jbyte c)
{
	static const char *SET = "0123456789-$:/.+ABCD";
	if (c >= 'a' && c <= 'd')
		c -= 'a' - 'A';
	const char *p = c ? strchr(SET, c) : NULL;
	return p ? p - SET : -1;
}

/*
 * Codabar modulo 16 check: the values of all characters, start and stop included, with the check
 * character before the stop, add up to a multiple of 16. 1 when it holds, 0 otherwise.
 */
JNIEXPORT jint FN(codabarCheckMod16)(JNIEnv *env, jclass cls, jbyteArray raw, jint length)
{
	if (length < 3)
		return 0;
	jbyte *s = (*env)->GetByteArrayElements(env, raw, NULL);
	int sum = 0;
	for (int i = 0; i < length && sum >= 0; i++) {
		int v = codabarValue(s[i]);
		sum = v < 0 ? -1 : sum + v;
	}
	(*env)->ReleaseByteArrayElements(env, raw, s, JNI_ABORT);
	return sum >= 0 && sum % 16 == 0;
}

/*
 * Codabar (start, data, check when present, stop) rewritten by the mask StandardFormatter builds:
 * bit 1 check verified, bit 2 check transmitted (so with 1 and without 2 the check character is
 * dropped), bit 4 start and stop dropped, bit 8 CLSI editing (start and stop dropped and a space
 * after the 1st, 5th and 10th of exactly 14 data characters, a non-standard form reported as a
 * negative length). Returns the new length, the unchanged length when nothing changed.
 */
JNIEXPORT jint FN(CodabarFormatter)(JNIEnv *env, jclass cls, jbyteArray raw, jint length,
		jbyteArray out, jint outLength, jint mask)
{
	if (length < 2)
		return length;
	jbyte *s = malloc(length + 3);
	(*env)->GetByteArrayRegion(env, raw, 0, length, s);
	int n = length;

	if ((mask & 1) && !(mask & 2) && n >= 3) {
		s[n - 2] = s[n - 1];
		n--;
	}
	int clsi = (mask & 8) && n == 16;
	if ((mask & 4) || clsi) {
		memmove(s, s + 1, n - 2);
		n -= 2;
	}
	if (clsi) {
		static const int AFTER[] = { 10, 5, 1 };
		for (int k = 0; k < 3; k++) {
			memmove(s + AFTER[k] + 1, s + AFTER[k], n - AFTER[k]);
			s[AFTER[k]] = ' ';
			n++;
		}
	}
	if (n > outLength) {
		free(s);
		return length;
	}
	(*env)->SetByteArrayRegion(env, out, 0, n, s);
	free(s);
	return clsi ? -n : n;
}

/*
 * An EAN-13 with the given prefix to the number it carries, in place: the digits after the prefix,
 * then their mod-11 check character; an add-on follows them. 0 for any other label.
 */
static jint eanToIssued(JNIEnv *env, jbyteArray raw, jint length, const char *prefix, int digits)
{
	if (length < 13)
		return 0;
	jbyte *s = (*env)->GetByteArrayElements(env, raw, NULL);
	int n = 0;
	if (isDigits(s, 13) && memcmp(s, prefix, 3) == 0) {
		memmove(s, s + 3, digits);
		s[digits] = mod11Check(s, digits);
		memmove(s + digits + 1, s + 13, length - 13);
		n = length - 12 + digits;
	}
	(*env)->ReleaseByteArrayElements(env, raw, s, n ? 0 : JNI_ABORT);
	return n;
}

/* EAN-13 Bookland (978) to ISBN-10: nine digits and the check (a 979 ISBN has no ISBN-10). */
JNIEXPORT jint FN(convertToISBN)(JNIEnv *env, jclass cls, jbyteArray raw, jint length)
{
	return eanToIssued(env, raw, length, "978", 9);
}

/*
 * EAN-13 with prefix 977 to ISSN: seven digits and the check (the two variant digits and the EAN
 * check are dropped).
 */
JNIEXPORT jint FN(convertToISSN)(JNIEnv *env, jclass cls, jbyteArray raw, jint length)
{
	return eanToIssued(env, raw, length, "977", 7);
}
