// The interface of the Auxi app, whose service Main binds and calls.
package braledex.auxi;

interface IAuxi {
    String op(String op);
}
