/* The platform's Bundle, declared for Debian's aidl, which has no framework declarations. */
package android.os;

parcelable Bundle;
