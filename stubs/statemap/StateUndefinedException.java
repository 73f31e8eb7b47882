/*
 * Stand-in for SMC's statemap runtime 6.0.1, which no registry serves: the members that goodies-lifecycle calls.
 */
package statemap;

public class StateUndefinedException
    extends RuntimeException
{
}
