/*
 * Stand-in for SMC's statemap runtime 6.0.1, which no registry serves: the members that goodies-lifecycle calls.
 */
package statemap;

public abstract class FSMContext
{
  protected transient State _state;

  protected transient String _transition = "";

  public FSMContext(final State initState) {
    _state = initState;
  }

  public void setState(final State state) {
    _state = state;
  }

  public void clearState() {
    _state = null;
  }

  public String getTransition() {
    return _transition;
  }
}
