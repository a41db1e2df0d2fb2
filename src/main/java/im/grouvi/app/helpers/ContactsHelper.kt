/*
 * Loads the device's phone contacts and formats, validates or normalizes phone numbers with
 * libphonenumber. format resolves numbers that lack a "+" prefix against a default region taken
 * from TelephonyManager's network country ISO. That region is read once, when the object is first
 * used. getContacts wraps a ContentResolver query in an RxJava 1 Observable. The query runs on the
 * subscribing thread each time something subscribes, and emits one de-duplicated list before
 * completing.
 */
package im.grouvi.app.helpers

import android.content.Context
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
import android.provider.ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER
import android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER
import android.telephony.TelephonyManager

import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.google.i18n.phonenumbers.Phonenumber

import im.grouvi.app.App
import im.grouvi.app.entity.Contact

import rx.Observable
import rx.Subscriber

object ContactsHelper {

    private val phoneNumberUtil: PhoneNumberUtil = PhoneNumberUtil.getInstance()
    private val telephonyManager: TelephonyManager = App.context.getSystemService(
            Context.TELEPHONY_SERVICE) as TelephonyManager
    /**
     * Captured once at initialization, so a later change of network country does not affect
     * format.
     */
    private val defaultRegionCode: String = telephonyManager.networkCountryIso.toUpperCase()

    fun getContacts(): Observable<List<Contact>> {
        return Observable.create { subscriber: Subscriber<in List<Contact>> ->
            val contactsCursor = App.context.contentResolver
                    .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            arrayOf(DISPLAY_NAME, NUMBER),
                            HAS_PHONE_NUMBER + ">0 AND LENGTH(" + NUMBER + ")>0", null,
                            DISPLAY_NAME)

            val contactList = mutableListOf<Contact>()
            while (contactsCursor.moveToNext()) {
                val name = contactsCursor.getString(contactsCursor.getColumnIndex(DISPLAY_NAME))
                val number = contactsCursor.getString(contactsCursor.getColumnIndex(NUMBER))
                val contact = Contact(name, number)

                // Duplicates are detected by Contact.formattedNumber, so the first entry in name
                // order wins. Each check scans the whole list built so far.
                if (contactList.find { it.formattedNumber == contact.formattedNumber } == null)
                    contactList.add(contact)
            }
            contactsCursor.close()

            subscriber.onNext(contactList)
            subscriber.onCompleted()
        }
    }

    fun format(number: String): String {
        return try {
            // The default region is used only when the number is not written in international "+"
            // form.
            val parsed = phoneNumberUtil.parse(number, defaultRegionCode)
            phoneNumberUtil.format(parsed, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL)
        } catch (e: NumberParseException) {
            // Input that cannot be parsed is returned unchanged rather than raising an error.
            number
        }

    }

    fun checkPhoneNumberValidity(phoneNumberWithCountryCode: String, countryISOCode: String): Boolean {
        val phoneUtil = PhoneNumberUtil.getInstance()
        var phoneNumber: Phonenumber.PhoneNumber? = null

        // countryISOCode acts as the default region for the parse. Any parse failure counts as
        // invalid, and a parsed number is then checked by isValidNumber.
        try {
            phoneNumber = phoneUtil.parse(phoneNumberWithCountryCode, countryISOCode)
        } catch (e: NumberParseException) {
            return false
        }

        return phoneUtil.isValidNumber(phoneNumber)
    }

    fun getUIDString(phoneNumberText: String, countryCode: String): String? {
        val phoneUtil = PhoneNumberUtil.getInstance()
        var phoneNumber: Phonenumber.PhoneNumber?
        try {
            phoneNumber = phoneUtil.parse(phoneNumberText, countryCode)
        } catch (e: NumberParseException) {
            return null
        }

        // Concatenates the country code and national number as digits only. For example, "020 1234
        // 5678" with "GB" parses to 44 and 2012345678, giving "442012345678". A parse failure
        // gives null.
        return phoneNumber!!.countryCode.toString() + phoneNumber.nationalNumber.toString()
    }
}
