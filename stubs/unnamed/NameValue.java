/*
 * Stand-in for the ad service client's form field: a name and its value.
 */
package unnamed;

interface NameValue {
    String getName();

    String getValue();
}
