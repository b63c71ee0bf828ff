/*
 * Declares an empty class with no fields or methods.
 */
package net.jallelia.plugin.resources.provider;

public class ResultContentProviderBackup {

}
