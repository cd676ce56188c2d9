/*
 * Stand-in for the ad service client's texts.
 */
package unnamed;

final class Texts {
    static final String requestTitle = "Loading";
}
