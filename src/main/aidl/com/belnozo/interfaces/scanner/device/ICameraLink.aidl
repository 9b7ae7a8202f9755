/*
 * The camera app's link, added to and removed from the core service; no caller invokes a method on it.
 */
package com.belnozo.interfaces.scanner.device;

interface ICameraLink {
}
