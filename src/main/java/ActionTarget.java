/** ActionTarget
 *  Receives the row chosen in a menu of type 148.
 */
interface ActionTarget {

	void invoke(int index, Object arg);
}
