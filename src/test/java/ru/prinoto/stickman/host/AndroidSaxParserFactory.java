package ru.prinoto.stickman.host;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * The SAX parser as Android hands it out: namespace processing is on, so elements arrive with
 * their local names. The JDK's default parser leaves them empty, and AndroidSVG then finds no
 * element at all. Registered through META-INF/services for the tests.
 */
public class AndroidSaxParserFactory extends SAXParserFactory {

    private final SAXParserFactory mDelegate = SAXParserFactory.newDefaultInstance();

    public AndroidSaxParserFactory() {
        mDelegate.setNamespaceAware(true);
    }

    @Override
    public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        return mDelegate.newSAXParser();
    }

    @Override
    public void setNamespaceAware(boolean awareness) {
        mDelegate.setNamespaceAware(awareness);
    }

    @Override
    public boolean isNamespaceAware() {
        return mDelegate.isNamespaceAware();
    }

    @Override
    public void setValidating(boolean validating) {
        mDelegate.setValidating(validating);
    }

    @Override
    public boolean isValidating() {
        return mDelegate.isValidating();
    }

    @Override
    public void setFeature(String name, boolean value)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        mDelegate.setFeature(name, value);
    }

    @Override
    public boolean getFeature(String name)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        return mDelegate.getFeature(name);
    }
}
