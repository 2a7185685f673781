/*
 * Script of the dashboard page (Dashboard.java): the page fills sheetsMap with its content sheets (gzip, base64) and
 * calls the functions below from its markup and scripts; they read the globals the page declares (defaultSheet,
 * visibilityToggleDataIdentifiers, FILTER_OPERATIONS, onOpenModalScripts) and call its onFilterApplied() and
 * onThemeChanged(darkMode).
 */

const sheetsMap = new Map();
const shownSheetHistory = [];
const DISPLAY_MODE_COUNT = 2; // 0: navigation and sheet, 1: sheet only
const TOP_RIGHT_VISIBLE_BADGES = 6;
let shownSheet = null;
let displayMode = 1;
let updateUrl = false;
let navigationRows = [];
let navigationSortColumn = -1;
let navigationSortAscending = true;

function findGetParameter(name) {
    return new URLSearchParams(window.location.search).get(name);
}

async function showSheet(id) {
    if (shownSheet !== null && shownSheet !== id && sheetsMap.has(id)) {
        shownSheetHistory.push(shownSheet);
    }
    await displaySheet(id);
}

function historyBackwards() {
    if (shownSheetHistory.length > 0) {
        displaySheet(shownSheetHistory.pop());
    }
}

async function displaySheet(id) {
    const encoded = sheetsMap.get(id.replace(/\n/g, 'LNBRK').replace(/\r/g, 'CARRET').replace(/</g, 'OPENTAG').replace(/>/g, 'CLOSETAG'));
    if (encoded === undefined) {
        return;
    }
    const bytes = Uint8Array.from(atob(encoded), c => c.charCodeAt(0));
    const html = await new Response(new Blob([bytes]).stream().pipeThrough(new DecompressionStream('gzip'))).text();

    const container = document.getElementById('sheet-container');
    container.innerHTML = html;
    for (const inserted of container.querySelectorAll('script')) {
        const script = document.createElement('script');
        script.textContent = inserted.textContent;
        inserted.replaceWith(script);
    }

    for (const row of document.querySelectorAll('.navigation-entry.active')) {
        row.classList.remove('active');
    }
    const row = document.getElementById('nav-row-' + id);
    if (row !== null) {
        row.classList.add('active');
    }
    for (const arrow of document.getElementsByClassName('previous-sheet-arrow')) {
        arrow.classList.toggle('hidden', shownSheetHistory.length === 0);
    }
    shownSheet = id;
    hideRequiredSheetParagraphs();
    if (updateUrl) {
        history.replaceState(null, '', '?sheet=' + encodeURIComponent(id));
    }
}

function setDisplayMode(mode) {
    displayMode = mode;
    document.getElementById('navigation-table').classList.toggle('hidden', mode !== 0);
    if (shownSheet === null && defaultSheet.length > 0) {
        showSheet(defaultSheet);
    }
}

function previousDisplayMode(wrapAround) {
    if (displayMode > 0) {
        setDisplayMode(displayMode - 1);
    } else if (wrapAround) {
        setDisplayMode(DISPLAY_MODE_COUNT - 1);
    }
}

function toggleDataSheetBookmark(id) {
    document.getElementById('nav-row-' + id).classList.toggle('bookmarked');
}

function toggleDataSheetContentVisibility(identifier) {
    const visible = document.getElementById('data-sheet-content-toggle-' + identifier).checked;
    for (const paragraph of document.getElementsByClassName('sheet-paragraph-' + identifier)) {
        paragraph.classList.toggle('hidden', !visible);
    }
}

function hideRequiredSheetParagraphs() {
    for (const toggleId of visibilityToggleDataIdentifiers) {
        toggleDataSheetContentVisibility(toggleId.substring('data-sheet-content-toggle-'.length));
    }
}

function checkForTableRowsSortedInit() {
    const table = document.getElementById('navigation-table-table');
    if (table !== null) {
        navigationRows = Array.from(table.tBodies[0].rows);
    }
}

// sorts ascending, then descending, then back to the order the page was generated in
function onColumnHeaderClicked(header) {
    const column = header.cellIndex;
    if (navigationSortColumn !== column) {
        navigationSortColumn = column;
        navigationSortAscending = true;
    } else if (navigationSortAscending) {
        navigationSortAscending = false;
    } else {
        navigationSortColumn = -1;
    }

    const rows = navigationRows.slice();
    if (navigationSortColumn >= 0) {
        rows.sort((a, b) => compareCells(a.cells[column], b.cells[column]) * (navigationSortAscending ? 1 : -1));
    }
    const body = document.getElementById('navigation-table-table').tBodies[0];
    rows.forEach(row => body.appendChild(row));

    for (const cell of header.parentElement.cells) {
        cell.classList.remove('sorted-ascending', 'sorted-descending');
    }
    if (navigationSortColumn >= 0) {
        header.classList.add(navigationSortAscending ? 'sorted-ascending' : 'sorted-descending');
    }
}

function compareCells(a, b) {
    const textA = a.textContent.trim();
    const textB = b.textContent.trim();
    const numberA = parseFloat(textA);
    const numberB = parseFloat(textB);
    if (!isNaN(numberA) && !isNaN(numberB)) {
        return numberA - numberB;
    }
    return textA.localeCompare(textB);
}

function onColumnHeaderRightClicked(header) {
    addFilter(header.textContent, 'contains', '');
    openModal('settingsModal');
}

function addFilter(column, operation, value) {
    const headers = Array.from(document.querySelectorAll('#navigation-table-table thead th'), th => th.textContent);
    const columnName = document.createElement('span');
    columnName.innerHTML = column;

    const filter = document.createElement('div');
    filter.className = 'navigation-filter';
    const valueInput = document.createElement('input');
    valueInput.value = value;
    const remove = document.createElement('span');
    remove.className = 'badge badge-danger clickable';
    remove.textContent = '\u00d7';
    remove.onclick = function () {
        filter.remove();
        applyFilters();
    };
    filter.append(createSelect(headers, columnName.textContent), createSelect(FILTER_OPERATIONS, operation), valueInput, remove);
    filter.onchange = applyFilters;
    valueInput.oninput = applyFilters;

    document.getElementById('display-filter-listing').appendChild(filter);
    applyFilters();
}

function createSelect(options, selected) {
    const select = document.createElement('select');
    for (const option of options) {
        select.add(new Option(option, option, false, option === selected));
    }
    return select;
}

function createFilterFromGETValue(value) {
    for (const filter of value.split(',')) {
        const [column, operation, filterValue] = filter.split(';');
        addFilter(column, operation, filterValue);
    }
}

function clearAllFilters() {
    document.getElementById('display-filter-listing').replaceChildren();
    applyFilters();
}

function applyFilters() {
    const listing = document.getElementById('display-filter-listing');
    const filters = Array.from(listing.children, filter => ({
        column: filter.children[0].selectedIndex,
        operation: filter.children[1].value,
        value: filter.children[2].value
    }));
    for (const row of navigationRows) {
        const shown = filters.every(filter => filterMatches(row.cells[filter.column].textContent.trim(), filter.operation, filter.value));
        row.classList.toggle('hidden', !shown);
    }
    listing.classList.toggle('hidden', filters.length === 0);
    document.getElementById('display-filter-clear-filters').classList.toggle('hidden', filters.length === 0);
    onFilterApplied();
}

function filterMatches(cell, operation, value) {
    const text = cell.toLowerCase();
    const expected = value.toLowerCase();
    const difference = parseFloat(cell) - parseFloat(value);
    switch (operation) {
        case 'contains': return text.includes(expected);
        case 'not contains': return !text.includes(expected);
        case 'equal': return text === expected;
        case 'not equal': return text !== expected;
        case 'larger': return difference > 0;
        case 'larger/equal': return difference >= 0;
        case 'smaller/equal': return difference <= 0;
        case 'smaller': return difference < 0;
    }
    return true;
}

function copyContentSheetNames() {
    const rows = document.querySelectorAll('#navigation-table-table tbody tr:not(.hidden)');
    navigator.clipboard.writeText(Array.from(rows, row => row.cells[0].textContent.trim()).join('\n'));
}

function openModal(id) {
    closeAllModals();
    document.getElementById(id).style.display = 'block';
    if (onOpenModalScripts[id]) {
        onOpenModalScripts[id]();
    }
}

function closeAllModals() {
    for (const modal of document.getElementsByClassName('modal')) {
        modal.style.display = '';
    }
}

function toggleManualDarkMode() {
    const darkMode = document.documentElement.classList.toggle('dark-mode');
    const toggle = document.getElementById('dark-mode-switch');
    toggle.innerHTML = toggle.getAttribute(darkMode ? 'data-svg-dark-mode' : 'data-svg-light-mode');
    onThemeChanged(darkMode);
}

function topRightBadgesOverhangToggle() {
    document.getElementById('top-right-badges-overhang').classList.toggle('hidden');
}

// moves the top right icons from their storage into the bar, those beyond the first few into the overhang
document.addEventListener('DOMContentLoaded', function () {
    const storage = document.getElementById('top-right-badges-storage');
    if (storage === null) {
        return;
    }
    const bar = document.getElementById('top-right-badges');
    const overhang = document.getElementById('top-right-badges-overhang');
    const showMore = document.getElementById('top-right-items-show-more-storage');
    Array.from(storage.children)
        .filter(item => item !== showMore)
        .forEach((item, index) => (index < TOP_RIGHT_VISIBLE_BADGES ? bar : overhang).appendChild(item));
    if (overhang.children.length > 0) {
        bar.appendChild(showMore);
    }
    bar.classList.remove('hidden');
});
