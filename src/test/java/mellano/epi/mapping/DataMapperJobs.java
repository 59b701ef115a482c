/*
 * Maps a form onto a card by the data map named "CustomerCard" and expects a label built from the
 * name and the age. It then expects DataMapperException for an unknown map name. Both calls take
 * the core session from the current EPI session, so a session must already be current.
 */
package mellano.epi.mapping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import mellano.epi.datamanager.example.CustomerCard;
import mellano.epi.datamanager.example.CustomerForm;
import mellano.epi.session.EpiSessionContext;

import org.junit.Test;

/** DataMapper maps one object onto another by its XML data map (run by DataJobsTest). */
public class DataMapperJobs {

    @Test
    public void mapsByNamedDataMap() {
        CustomerForm form = new CustomerForm();
        form.setName("Ada");
        form.setAge(36);
        CustomerCard card = new CustomerCard();
        DataMapper.map(EpiSessionContext.getCurrentSession().getCoreSession(), "CustomerCard", form, card);
        assertEquals("Ada (36)", card.getLabel());

        try {
            // The same form and card are reused, so only the map name can cause the exception.
            DataMapper.map(EpiSessionContext.getCurrentSession().getCoreSession(), "NoSuchMap", form, card);
            fail("no such data map");
        } catch (DataMapperException expected) {
        }
    }
}
