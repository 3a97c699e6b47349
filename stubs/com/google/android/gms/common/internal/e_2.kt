// Stands in for a Play services marker interface, under the name the callers use.
package com.google.android.gms.common.internal

interface e_2
