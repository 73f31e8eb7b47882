/*
 * Stand-in for SMC's statemap runtime 6.0.1, which no registry serves: the members that goodies-lifecycle calls.
 */
package statemap;

public abstract class State
{
  private final String name;

  private final int id;

  protected State(final String name, final int id) {
    this.name = name;
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public int getId() {
    return id;
  }

  @Override
  public String toString() {
    return name;
  }
}
