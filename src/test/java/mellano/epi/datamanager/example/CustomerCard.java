package mellano.epi.datamanager.example;

/** Example target of the plain data map CustomerCard (no data store): a label for a customer. */
public class CustomerCard {

    private String label;

    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
}
