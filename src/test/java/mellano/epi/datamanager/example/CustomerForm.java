package mellano.epi.datamanager.example;

/** Example source of the plain data map CustomerCard: a customer's name and age as entered. */
public class CustomerForm {

    private String name;
    private int age;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getAge() { return age; }
    public void setAge(int age) { this.age = age; }
}
