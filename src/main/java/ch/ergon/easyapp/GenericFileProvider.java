/*
 * Inherits all behaviour from FileProvider without adding or overriding anything.
 */
package ch.ergon.easyapp;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
