/*
 * Stand-in for the ad service client's task base: a piece of work done for a HovrClient.
 */
package unnamed;

abstract class ClientTask {
    protected final HovrClient owner;

    ClientTask(HovrClient owner) {
        this.owner = owner;
    }

    protected abstract void execute();
}
