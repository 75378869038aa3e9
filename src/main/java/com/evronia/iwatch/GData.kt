/*
 * Plain holder of three strings that GMessageAdapter shows as one list row.
 */
package com.evronia.iwatch

class GData(var CreateDate: String, var g: String, var pi: String) {
}
