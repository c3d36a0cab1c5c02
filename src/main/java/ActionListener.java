/**
 * Callback for element actions; ActionItem.handleClick calls onItemAction with op 0.
 */
public interface ActionListener
{
    void onItemAction(Element element, int op);
}
