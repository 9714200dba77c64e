// Reading options of a day (HtmlGenerator.readingsHtml): the current option's name opens the list
// of options, and choosing one shows its readings and tells the app which one is read aloud.
var selectorId = null;

// Called on load with the ids of the option list and of the current option's name; a tap
// elsewhere closes the list.
function init(selector, current) {
    selectorId = selector;
    document.addEventListener('click', function (event) {
        var list = document.getElementById(selector);
        var name = document.getElementById(current);
        if (list && name && !list.contains(event.target) && !name.contains(event.target))
            list.style.display = 'none';
    });
}

function makedisplayed(id) {
    var element = document.getElementById(id);
    if (element)
        element.style.display = element.style.display == 'none' ? 'block' : 'none';
}

// Shows prefix + number out of prefix + 1 .. prefix + count.
function switchContent(prefix, number, count) {
    for (var i = 1; i <= count; i++) {
        var element = document.getElementById(prefix + i);
        if (element)
            element.style.display = i == number ? 'block' : 'none';
    }
    var list = document.getElementById(selectorId);
    if (list)
        list.style.display = 'none';
    if (window.javaSelector)
        window.javaSelector.onSelect(prefix, String(number));
}
