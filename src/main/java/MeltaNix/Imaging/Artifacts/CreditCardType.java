/*
 * Lists the credit card brands a match can be classified as.
 */
package MeltaNix.Imaging.Artifacts;

enum CreditCardType {
    Visa,
    Mastercard,
    Amex,
    DinersClub,
    Discover,
    Jcb
}
